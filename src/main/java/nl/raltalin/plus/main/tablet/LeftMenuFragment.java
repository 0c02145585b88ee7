/*
 * Hosts a Controller in a panel that the user closes by tapping its button or by dragging the
 * button to the left. createInstance stores the controller class name and a height flag in the
 * arguments. onCreate rebuilds the controller from that name by reflection, onCreateView places
 * its view in the content area and wires the button, and onDestroy removes the controller again.
 * Closing is only reported, to the host activity and only when it implements OnCloseListener; the
 * fragment leaves removing itself to that listener.
 */
package nl.raltalin.plus.main.tablet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.egeniq.support.app.Controller;
import com.egeniq.support.app.Fragment;

import java.lang.reflect.Constructor;

import nl.raltalin.plus.R;

@TargetApi(11)
public class LeftMenuFragment extends Fragment {

    private static final String CLASS_KEY = "class";
    private static final String HEIGHT_KEY = "height";

    /**
     * The class is stored as its name so onCreate can rebuild it. It must declare a constructor
     * taking one Context, or onCreate throws.
     */
    public static LeftMenuFragment createInstance(Class<? extends Controller> controllerClass, boolean fillHeight) {
        LeftMenuFragment leftFragment = new LeftMenuFragment();
        Bundle args = new Bundle();
        args.putString(CLASS_KEY, controllerClass.getName());
        args.putBoolean(HEIGHT_KEY, fillHeight);
        leftFragment.setArguments(args);
        return leftFragment;
    }

    /**
     * Set in onCreate and released in onDestroy; onCreateView needs it already set.
     */
    private Controller _controller = null;
    private OnCloseListener _onCloseListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Without a listener, a tap does nothing and a drag past halfway only slides the panel out
        // of sight.
        if (activity instanceof OnCloseListener) {
            _onCloseListener = (OnCloseListener)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            String controllerClassName = getArguments().getString(CLASS_KEY);
            Class<?> controllerClass = Class.forName(controllerClassName);
            // Any failure here, such as an unknown class, a missing constructor or a wrong type,
            // becomes a RuntimeException, so the fragment never exists without its controller.
            Constructor<?> c = controllerClass.getDeclaredConstructor(Context.class);
            _controller = (Controller) c.newInstance(getActivity());
            addController(_controller);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from the XML are not applied;
        // only the content height is set below.
        View v = inflater.inflate(R.layout.left_menu, null);
        final ViewGroup contentView = (ViewGroup)v.findViewById(R.id.content);
        boolean fillHeight = getArguments().getBoolean(HEIGHT_KEY);

        ViewGroup.LayoutParams contentParams = contentView.getLayoutParams();
        if (fillHeight) {
            contentParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            contentView.setLayoutParams(contentParams);

        } else {
            contentParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            contentView.setLayoutParams(contentParams);
        }

        contentView.addView(_controller.getView());

        final View button = v.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_onCloseListener != null) {
                    _onCloseListener.onClose(LeftMenuFragment.this);
                }
            }
        });

        button.setOnTouchListener(new View.OnTouchListener() {
            private float _prevX = 0;
            private boolean _isDragging = false;
            private int _touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                float curX = event.getRawX();

                // Returning false on ACTION_DOWN lets the button's own handling run, so it shows
                // the pressed state and a plain tap still reaches onClick.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        _prevX = curX;
                        _isDragging = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float dX = curX - _prevX;

                        // _prevX stays at the touch-down point until the drag starts, so the slop
                        // is measured from there. With a slop of 16 px, a 10 px move does nothing
                        // and a 20 px move starts the drag.
                        if (_isDragging || Math.abs(dX) >= _touchSlop) {
                            _isDragging = true;
                            _prevX = curX;

                            float newX = getView().getTranslationX() + dX;
                            // Clamped to the range from minus the container width to 0: the panel
                            // only slides left, and at most fully out.
                            newX = Math.min(newX, 0);
                            newX = Math.max(newX, -container.getWidth());
                            getView().setTranslationX(newX);
                        }
                        result = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        // A drag's release is consumed, so no click fires. The pressed state is
                        // cleared here because the button's own handling never sees this
                        // ACTION_UP.
                        if (_isDragging) {
                            button.setPressed(false);

                            // Integer halfway point. With a container 800 wide, a release at -300
                            // snaps back to 0, while a release at -500 slides to -800 and then
                            // reports the close.
                            if (getView().getTranslationX() > -container.getWidth() / 2) {
                                ObjectAnimator.ofFloat(getView(), "translationX",
                                        getView().getTranslationX(), 0).start();

                            } else {
                                ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), "translationX",
                                        getView().getTranslationX(), -container.getWidth());

                                animator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        if (_onCloseListener != null) {
                                            _onCloseListener.onClose(LeftMenuFragment.this);
                                        }
                                    }
                                });
                                animator.start();
                            }
                            result = true;
                        }
                        break;
                }

                return result;
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        removeController(_controller);
    }

    public static interface OnCloseListener {
        public void onClose(LeftMenuFragment fragment);
    }
}
