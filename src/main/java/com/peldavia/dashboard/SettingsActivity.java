/*
 * Settings screen built from three tab labels over a pager with three pages: skin, language and
 * devices. Each tab tap selects a page by index. The language page saves the chosen code in
 * SettingsPrefs, applies it through LocaleHelper, and then calls localizeLabels on the hosting
 * activity, which relabels the tabs and the other two pages. The device page lists DeviceManager's
 * bound devices and then its scanned ones. It posts sticky EventBus requests to scan or connect,
 * and it rebuilds its list on each ConnectStateEvent while its view exists.
 */
package com.peldavia.dashboard;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.peldavia.dashboard.data.DeviceManager;
import com.peldavia.dashboard.data.LocaleHelper;
import com.peldavia.dashboard.data.SettingsPrefs;
import com.peldavia.dashboard.event.ConnectRequestEvent;
import com.peldavia.dashboard.event.ConnectStateEvent;
import com.peldavia.dashboard.event.StartScanEvent;
import com.peldavia.dashboard.skin.SkinFragment;
import com.peldavia.dashboard.views.SwipedScrollViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings: three words over a pager that does not swipe; tapping a word shows its page, the skin,
 * the language or the Bluetooth devices.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView skinTabTv, languageTabTv, devicesTabTv;
    private SwipedScrollViewPager pager;
    /**
     * The skin and device pages are kept as fields because localizeLabels calls them directly. The
     * language page needs no field, since nothing calls into it.
     */
    private final SkinFragment skinFragment = new SkinFragment();
    private final DeviceFragment deviceFragment = new DeviceFragment();

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored language is applied before setContentView, so the layout is inflated after
        // the language is set.
        LocaleHelper.setAppLanguage(this, SettingsPrefs.getLanguage(this));
        setContentView(R.layout.activity_settings_layout);

        skinTabTv = findViewById(R.id.tab_skin_tv);
        languageTabTv = findViewById(R.id.tab_language_tv);
        devicesTabTv = findViewById(R.id.tab_devices_tv);
        skinTabTv.setOnClickListener(this);
        languageTabTv.setOnClickListener(this);
        devicesTabTv.setOnClickListener(this);

        // The array order fixes the page indices that onClick uses: 0 is skin, 1 is language and 2
        // is devices.
        final Fragment[] pages = {skinFragment, new LanguageFragment(), deviceFragment};
        pager = findViewById(R.id.settings_pager);
        pager.setSwiped(false);
        // All pages stay alive, so a language change relabels each at once.
        pager.setOffscreenPageLimit(pages.length - 1);
        // getItem returns the same fragment instances from the array each time. With this
        // behaviour only the shown page is resumed; the others stay created but are not resumed.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The tabs are matched by view identity against the fields. A click from any other view
        // changes nothing.
        if (v == skinTabTv) {
            pager.setCurrentItem(0);
        } else if (v == languageTabTv) {
            pager.setCurrentItem(1);
        } else if (v == devicesTabTv) {
            pager.setCurrentItem(2);
        }
    }

    /**
     * Shows the settings words in the language just chosen.
     */
    private void localizeLabels() {
        skinTabTv.setText(R.string.tab_skin);
        languageTabTv.setText(R.string.tab_language);
        devicesTabTv.setText(R.string.tab_devices);
        // Both calls write to the pages' views. This needs the pages' views to exist, which the
        // offscreen limit in onCreate keeps true for all three pages.
        skinFragment.refreshLabels();
        deviceFragment.refresh();
    }

    /**
     * English, Simplified and Traditional Chinese, the stored one checked.
     */
    public static class LanguageFragment extends Fragment {
        /**
         * Each position indexes both this array and R.array.language_names, so the two must list
         * the languages in the same order.
         */
        private static final String[] LANGUAGES = {"en", "zh", "zh-TW"};

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView listView = (ListView) inflater.inflate(R.layout.fragment_language_layout, container, false);
            listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice,
                    getResources().getStringArray(R.array.language_names)));
            // This checks the row whose code equals the stored language. For example, a stored
            // "zh-TW" gives indexOf 2, so the third row is checked.
            listView.setItemChecked(Arrays.asList(LANGUAGES).indexOf(SettingsPrefs.getLanguage(getContext())), true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The language is saved first and then applied. The cast means this page must
                    // be hosted by SettingsActivity.
                    SettingsPrefs.setLanguage(getContext(), LANGUAGES[position]);
                    LocaleHelper.setAppLanguage(getActivity(), LANGUAGES[position]);
                    ((SettingsActivity) getActivity()).localizeLabels();
                }
            });
            return listView;
        }
    }

    /**
     * DeviceManager's bound devices, connected over SPP, then its scanned ones, connected over
     * BLE; tapping one asks the dashboard to connect it.
     */
    public static class DeviceFragment extends Fragment {
        /**
         * Both fields are set in onCreateView, and refresh needs them, so refresh must not run
         * before the view is created.
         */
        private Button scanButton;
        private ListView listView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_device_layout, container, false);
            scanButton = rootView.findViewById(R.id.device_scan_btn);
            listView = rootView.findViewById(R.id.device_lv);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posted sticky, so the latest request stays on the bus for a subscriber that
                    // registers later.
                    EventBus.getDefault().postSticky(new StartScanEvent());
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DeviceManager deviceManager = DeviceManager.getInstance();
                    // Rows follow the order refresh builds: bound devices first, then scanned
                    // ones. For example, with 2 bound and 3 scanned, position 3 gives scanned
                    // index 3 − 2 = 1, connected as BLE. This holds only while DeviceManager's
                    // lists match the rows last shown.
                    int boundCount = deviceManager.boundDevices.size();
                    if (position < boundCount) {
                        EventBus.getDefault().postSticky(new ConnectRequestEvent(deviceManager.boundDevices.get(position), "SPP"));
                    } else {
                        EventBus.getDefault().postSticky(new ConnectRequestEvent(deviceManager.scannedDevices.get(position - boundCount), "BLE"));
                    }
                }
            });
            // The list is filled before registering. Registering only after the views exist means
            // onEvent's refresh always has its button and list.
            refresh();
            EventBus.getDefault().register(this);
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Unregistering here pairs with the register in onCreateView, so no event reaches a
            // destroyed view.
            EventBus.getDefault().unregister(this);
        }

        /**
         * No thread mode is given, so this runs on the posting thread. The connected flag is not
         * read; every event rebuilds the whole list.
         */
        @Subscribe
        public void onEvent(ConnectStateEvent event) {
            refresh();
        }

        void refresh() {
            // The scan button is relabelled on every refresh, which is how it follows a language
            // change.
            scanButton.setText(R.string.scan);
            DeviceManager deviceManager = DeviceManager.getInstance();
            List<String> items = new ArrayList<>();
            for (int i = 0; i < deviceManager.boundDevices.size(); i++) {
                // A row is marked connected when its index matches DeviceManager's bound or
                // scanned index for its list.
                items.add(describe("SPP", deviceManager.boundDevices.get(i), i == deviceManager.getBoundIndex()));
            }
            for (int i = 0; i < deviceManager.scannedDevices.size(); i++) {
                items.add(describe("BLE", deviceManager.scannedDevices.get(i), i == deviceManager.getScannedIndex()));
            }
            // A new adapter is built on every refresh rather than updating the old one.
            listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        }

        private String describe(String type, BluetoothDevice device, boolean connected) {
            // For example, a BLE device named "T3Y-02" at "00:11:22:33:44:02" gives "BLE  T3Y-02"
            // on the first line and the address on the second, followed by the connected label
            // when it is connected. A null name prints as "null".
            return type + "  " + device.getName() + "\n" + device.getAddress()
                    + (connected ? "  " + getString(R.string.connected) : "");
        }
    }
}
