/*
 * Hosts a run panel and a timeline as child fragments inside one inflated layout, and the fragment
 * instance is kept across configuration changes by setRetainInstance. Each child is created only
 * if the inflated layout has a container for it. Once the view exists, a tablet build switches the
 * host MainActivity to the short menu bar.
 */
package nl.raltalin.plus.main.shared.plus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.egeniq.support.app.Fragment;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.main.shared.run.RunFragment;
import nl.raltalin.plus.main.tablet.MainActivity;
import nl.raltalin.plus.main.tablet.TimelineFragment;

public class PlusFragment extends Fragment
{

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setRetainInstance( true );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View layout = inflater.inflate( R.layout.plus_tablet, null );

        // The layout variant decides which children exist: a child whose container is missing from
        // the layout is never created.
        if ( layout.findViewById( R.id.runContainer ) != null )
        {
            Fragment runFragment = new RunFragment();
            getChildFragmentManager().beginTransaction().replace( R.id.runContainer, runFragment ).commit();
        }

        if ( layout.findViewById( R.id.timelineContainer ) != null )
        {
            Fragment timelineFragment = new TimelineFragment();
            getChildFragmentManager().beginTransaction().replace( R.id.timelineContainer, timelineFragment ).commit();
        }

        return layout;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        // Only tablets change the bar, and the cast requires the host activity to be a
        // MainActivity there.
        if ( ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.TABLET )
        {
            ( ( MainActivity ) getActivity() ).updateBarType( MenuItem.MenuBarType.SHORT );
        }
    }

}
