/*
 * Hosts the terminal and config fragments side by side and hands both the same Settings object, so
 * a value one of them changes is read by the other. Both fragments take Settings through their
 * constructor, so a custom FragmentFactory is installed to supply it whenever the manager rebuilds
 * them. The activity also listens to the back stack to toggle the toolbar's up arrow, and sends
 * that arrow to the back action.
 */
package epson.epsonfiscaldriverexample;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;

public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    private Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        settings = new Settings();
        // Also makes the fragments that super.onCreate restores after the process was killed.
        getSupportFragmentManager().setFragmentFactory(new FragmentFactory() {
            @Override
            public Fragment instantiate(ClassLoader classLoader, String className) {
                if (className.equals(TerminalFragment.class.getName())) return new TerminalFragment(settings);
                if (className.equals(ConfigFragment.class.getName())) return new ConfigFragment(settings);
                return super.instantiate(classLoader, className);
            }
        });
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("EpsonFiscalDriver Example");
        setSupportActionBar(toolbar);

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Fragments are added only on first creation; after a restore the manager has already
        // recreated them through the factory, and adding again would stack duplicates under the
        // same tags.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.sendReceive, new TerminalFragment(settings), "terminal").commit();
            getSupportFragmentManager().beginTransaction().add(R.id.settingsContainer, new ConfigFragment(settings), "config").commit();
        } else {
            // No back stack change event fires for the restored stack, so the up arrow is synced
            // by hand here.
            onBackStackChanged();
        }
    }

    //* Implementation of FragmentManager.OnBackStackChangedListener *//
    @Override
    public void onBackStackChanged() {
        // The up arrow shows only while at least one transaction is on the back stack; a count of
        // 0 hides it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount()>0);
    }

    //* Implementation of home button *//
    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves exactly like the back key; returning true reports the navigation as
        // handled.
        onBackPressed();
        return true;
    }
}
