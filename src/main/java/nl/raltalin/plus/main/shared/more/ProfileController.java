package nl.raltalin.plus.main.shared.more;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.egeniq.support.app.Controller;
import com.egeniq.widget.Button;
import com.egeniq.widget.EditText;
import com.egeniq.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.UserModel;
import nl.raltalin.plus.data.model.entity.User;

/**
 * Controller that shows the users profile and lets the user update this profile.
 *
 * This implementation is shared between phone and tablet versions.
 */
public class ProfileController extends Controller {

    private static final boolean            DEBUG                                         = false;
    private static final String             TAG                                           = ProfileController.class.getName();

    /** Argument key for an array of profile fields to highlight. **/
    public static final String              HIGHLIGHTED_FIELDS_KEY                        = ProfileController.class.getName() + ".HIGHLIGHTED_FIELDS";

    /** Date format used when communicating with the API. */
    private static final SimpleDateFormat   _dateFormatAPI                                = new SimpleDateFormat("yyyy-MM-dd");

    /** Date format presented to the user. */
    private static final SimpleDateFormat   _dateFormatApp                                = new SimpleDateFormat("dd-MM-yyyy");

    /** Currently visible profile data fetched from the API. */
    private User                            _user                                         = null;

    // ---------------------------------------------------------------------------------------------
    // UI
    // ---------------------------------------------------------------------------------------------

    /** Used to indicate progress involving the API. */
    private ProgressBar                     _progress;

    /** Radio group containing gender options. */
    private RadioGroup                      _genderView;

    /** Text fields. */
    private EditText                        _firstNameView, _middleNameView, _lastNameView, _birthDateView, _streetNameView, _houseNumberView, _houseNumberExtraView, _cityView, _postalCodeView, _telephoneView, _emailView;

    /** Status of a request to the API. */
    private TextView                        _statusView;

    /** Saves current profile to the API. */
    private Button                          _saveButton;

    /**
     * Creates a new controller with the given context.
     */
    public ProfileController(Context context) {
        super(context);
    }

    @Override
    protected void _onResume() {
        super._onResume();

        Bundle arguments = getArguments();
        String[] highlightedFields = arguments != null ? arguments.getStringArray(HIGHLIGHTED_FIELDS_KEY) : null;
        // Runs on every resume, and a successful refresh overwrites whatever is currently typed in
        // the fields with the fetched profile.
        ServiceContainer.getInstance().getUserModel().refresh(new UserModel.OnRefreshListener() {
            @Override
            public void onRefreshComplete(User user) {
                // Callbacks can arrive after _onDestroyView has nulled the view fields. Touching
                // them then would throw, so events with no visible UI are dropped.
                if (getInnerView() == null) return; // Ignore events when no UI is visible
                _user = user;
                _refresh();
            }

            @Override
            public void onRefreshError(String error, String description) {
                if (getInnerView() == null) return; // Ignore events when no UI is visible
                _progress.setVisibility(View.GONE);
                _statusView.setTextColor(getContext().getResources().getColor(R.color.red_bright));
                _statusView.setText(getContext().getResources().getString(R.string.sbs_error_unknown));
            }
        });
    }

    @Override
    protected View _onCreateView(LayoutInflater layoutInflater) {
        Config.Platform uiMode = ServiceContainer.getInstance().getConfig().getPlatform();
        View rootView = layoutInflater.inflate(uiMode == Config.Platform.PHONE ? R.layout.dialog_profile_phone : R.layout.dialog_profile_tablet, null);
        _progress = (ProgressBar) rootView.findViewById(R.id.progress);
        _genderView = (RadioGroup) rootView.findViewById(R.id.gender);
        _firstNameView = (EditText) rootView.findViewById(R.id.firstName);
        _middleNameView = (EditText) rootView.findViewById(R.id.middleName);
        _lastNameView = (EditText) rootView.findViewById(R.id.lastName);
        _birthDateView = (EditText) rootView.findViewById(R.id.birthDate);
        _streetNameView = (EditText) rootView.findViewById(R.id.streetName);
        _houseNumberView = (EditText) rootView.findViewById(R.id.houseNumber);
        _houseNumberExtraView = (EditText) rootView.findViewById(R.id.houseNumberExtra);
        _cityView = (EditText) rootView.findViewById(R.id.city);
        _postalCodeView = (EditText) rootView.findViewById(R.id.postalCode);
        _telephoneView = (EditText) rootView.findViewById(R.id.telephone);
        _emailView = (EditText) rootView.findViewById(R.id.email);
        _statusView = (TextView) rootView.findViewById(R.id.status);
        _saveButton = (Button) rootView.findViewById(R.id.save);

        _progress.setVisibility(View.VISIBLE);
        _saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _save();
            }
        });
        // Save stays disabled until the first refresh finishes, because _save writes into _user,
        // which is null before then.
        _saveButton.setEnabled(false);

        return rootView;
    }

    @Override
    protected void _onDestroyView() {
        super._onDestroyView();
        _progress = null;
        _genderView = null;
        // Released when the view is destroyed. The callbacks test getInnerView() before using any
        // of these.
        _firstNameView = _middleNameView = _lastNameView = _birthDateView = _streetNameView = _houseNumberView = _houseNumberExtraView = _cityView = _postalCodeView = _telephoneView = _emailView = null;
        _statusView = null;
        _saveButton = null;
    }

    /**
     * Refreshes all UI elements with the current profile data.
     */
    private void _refresh() {
        _progress.setVisibility(View.GONE);
        _saveButton.setEnabled(true);
        // Any gender other than "M" or "F", including null, calls check(-1), which clears the
        // selection.
        _genderView.check("M".equals(_user.getGender()) ? R.id.male : "F".equals(_user.getGender()) ? R.id.female : -1);
        _firstNameView.setText(_user.getFirstName());
        _middleNameView.setText(_user.getMiddleName());
        _lastNameView.setText(_user.getLastName());
        try {
            // Converts the API format to the shown format, e.g. "1980-03-25" becomes "25-03-1980".
            // On a ParseException the field keeps its current text.
            _birthDateView.setText(_dateFormatApp.format(_dateFormatAPI.parse(_user.getBirthDate())));
        } catch (ParseException pe) {
        }
        _streetNameView.setText(_user.getStreetName());
        _houseNumberView.setText(_user.getHouseNumber());
        _houseNumberExtraView.setText(_user.getHouseNumberExtra());
        _cityView.setText(_user.getCity());
        _postalCodeView.setText(_user.getPostalCode());
        _telephoneView.setText(_user.getTelephone());
        _emailView.setText(_user.getEmail());
        _statusView.setText(null);
    }

    /**
     * Saves all profile fields to the API and updates the UI with results.
     */
    private void _save() {
        // May take a while, show progress and disable interaction
        _progress.setVisibility(View.VISIBLE);
        // Disabled so a second update cannot start until one of the callbacks re-enables it.
        _saveButton.setEnabled(false);
        _statusView.setText(null);

        // Fetch values from the UI fields
        int selectedGenderId = _genderView.getCheckedRadioButtonId();
        // Reverses the mapping in _refresh. With no radio button checked, the gender is sent as
        // null.
        if (selectedGenderId == R.id.male) {
            _user.setGender("M");
        } else if (selectedGenderId == R.id.female) {
            _user.setGender("F");
        } else {
            _user.setGender(null);
        }
        _user.setFirstName(_firstNameView.getText().toString());
        _user.setMiddleName(_middleNameView.getText().toString());
        _user.setLastName(_lastNameView.getText().toString());
        try {
            // Converts the shown format back to the API format, e.g. "25-03-1980" becomes
            // "1980-03-25". SimpleDateFormat parses leniently by default, so "31-02-1980" becomes
            // "1980-03-02".
            _user.setBirthDate(_dateFormatAPI.format(_dateFormatApp.parse(_birthDateView.getText().toString())));
        } catch (ParseException pe) {
            // Keep the previous birth date when the input can't be parsed
        }
        _user.setStreetName(_streetNameView.getText().toString());
        _user.setHouseNumber(_houseNumberView.getText().toString());
        _user.setHouseNumberExtra(_houseNumberExtraView.getText().toString());
        _user.setCity(_cityView.getText().toString());
        _user.setPostalCode(_postalCodeView.getText().toString());
        _user.setTelephone(_telephoneView.getText().toString());
        _user.setEmail(_emailView.getText().toString());

        // Perform actual API request.
        ServiceContainer.getInstance().getUserModel().update(_user, new UserModel.OnUpdateListener() {
            @Override
            public void onUpdateComplete(User user) {
                // _user is updated before the view check, so the returned profile is kept even
                // when the UI is gone.
                _user = user;
                if (getInnerView() == null) return; // Ignore events when no UI is visible
                _progress.setVisibility(View.GONE);
                _saveButton.setEnabled(true);
                _statusView.setTextColor(getContext().getResources().getColor(R.color.gray_dark));
                _statusView.setText(getContext().getResources().getString(R.string.profile_saved));
            }

            @Override
            public void onUpdateError(String error, String description) {
                if (getInnerView() == null) return; // Ignore events when no UI is visible
                _progress.setVisibility(View.GONE);
                _saveButton.setEnabled(true);
                _statusView.setTextColor(getContext().getResources().getColor(R.color.red_bright));
                // The API error code is mapped to a message here, while a failed refresh shows
                // only a generic error.
                _statusView.setText(ServiceContainer.getInstance().getUtils().getErrorMessage(error));
            }
        });
    }

}
