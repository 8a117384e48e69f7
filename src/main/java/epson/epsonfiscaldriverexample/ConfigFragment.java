/*
 * Shows a settings pane with an interface spinner, a baud-rate spinner and a host-name field. Each
 * control is filled from the Settings object given to the constructor and writes every change
 * straight back into that same object. There is no save step, so whoever shares that object sees
 * edits at once.
 */
package epson.epsonfiscaldriverexample;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

/**
 * Edits the shared Settings at once, so the terminal's next send uses them.
 */
public class ConfigFragment extends Fragment {

    /**
     * This is the caller's Settings object itself, so assignments here change what every other
     * holder of it reads.
     */
    private Settings settings;

    ConfigFragment(Settings appSettings) {
        settings = appSettings;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so the settings reference, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config, container, false);

        final Spinner interface_spinner = view.findViewById(R.id.interface_spinner);
        // The spinner position is stored as the interface number as it is, so the item order in
        // the spinner must match that numbering.
        interface_spinner.setSelection(settings.current_interface);
        interface_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                settings.current_interface = position;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        final Spinner baud_rate_spinner = view.findViewById(R.id.baud_rate_spinner);
        String[] baud_rates = getResources().getStringArray(R.array.baud_rates);
        // The saved rate is turned into text and looked up in the resource array, so 9600 selects
        // the row whose entry is exactly "9600".
        baud_rate_spinner.setSelection(Arrays.asList(baud_rates).indexOf(String.valueOf(settings.current_baud_rate)));
        baud_rate_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The selected entry is turned back into an int, so every baud_rates entry must be
                // a plain integer or parseInt throws.
                settings.current_baud_rate = Integer.parseInt(baud_rates[position]);
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        final EditText host_name = view.findViewById(R.id.host_name);
        host_name.setText(settings.current_host_name);
        // The watcher is added after setText, so filling the field from settings does not write
        // the same value back.
        host_name.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                settings.current_host_name = s.toString();
            }
        });
        return view;
    }
}
