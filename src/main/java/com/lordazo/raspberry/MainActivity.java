/*
 * Main screen that toggles a LED on a remote HTTP server, either by tapping the image or, when
 * audio recording works, by clapping twice. The host comes from four number fields and a port
 * field. It is validated, stored in private preferences and shown back as field hints, and an
 * all-empty form reuses the last saved host. Each request builds a Retrofit client for the host,
 * calls GET /led and recolors the screen from the plain-text reply. The Ear is created only once
 * the record-audio permission is granted, and it is started, stopped and released with the
 * activity lifecycle.
 */
package com.lordazo.raspberry;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindColor;
import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class MainActivity extends AppCompatActivity {

    /**
     * Global switch that other classes read to enable their logging.
     */
    public static boolean debug = false;

    /**
     * fillHost splits on "//", so hosts built with this prefix keep the shape it expects.
     */
    private final String PROTOCOL = "http://";
    private final int PERMISSION_REQUEST_CODE = 2;
    private final String ON = "on";
    private final String OFF = "off";

    private final String HOST_KEY = "host";
    /**
     * Used when no host is saved yet; afterwards it tracks the last saved host, so an empty form
     * reuses that one.
     */
    private String defaultHost = "http://192.168.1.131:8888";

    @BindView(R.id.background)
    View background;

    @BindView(R.id.instructions)
    TextView instructions;

    @BindView(R.id.message)
    TextView message;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.raspberry)
    ImageView raspberry;

    @BindColor(R.color.white)
    int colorWhite;

    @BindColor(R.color.black)
    int colorBlack;

    @BindView(R.id.ip)
    View ip;

    @BindView(R.id.ip1)
    EditText ip1;

    @BindView(R.id.ip2)
    EditText ip2;

    @BindView(R.id.ip3)
    EditText ip3;

    @BindView(R.id.ip4)
    EditText ip4;

    @BindView(R.id.port)
    EditText port;

    @BindString(R.string.invalid)
    String errorInvalid;

    @BindString(R.string.empty)
    String errorEmpty;

    @BindString(R.string.instructions)
    String instructionsText;

    @BindString(R.string.instructionsClap)
    String instructionsClapText;

    @BindString(R.string.permissionRationale)
    String permissionRationale;

    private String host;
    private SharedPreferences preferences;

    private Ear ear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        hasRecordAudioPermission();
        // Binding needs the content view set first, and fillHost below needs the bound fields and
        // the loaded host.
        ButterKnife.bind(this);
        preferences = getPreferences(MODE_PRIVATE);
        loadHost();
        fillHost();
        // Without the permission, audio setup waits for onRequestPermissionsResult.
        if (hasRecordAudioPermission()) {
            initAudio();
        } else {
            requestRecordAudioPermission();
        }


    }

    private void initAudio() {
        ear = new Ear();
        // With no usable recorder the clap instructions are not added and no clap listener is set.
        if (ear.recorderFound()) {
            instructions.setText(instructionsText + "\n" + instructionsClapText);
            ear.setOnClapListener(new Ear.OnClapListener() {
                @Override
                public void onClap() {
                    // A clap triggers the same request as a tap on the image.
                    request();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ear stays null until the audio permission is granted
        if (ear != null) {
            ear.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ear != null) {
            ear.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ear != null) {
            ear.release();
        }
    }

    @OnClick(R.id.raspberry)
    public void request() {
        // validHost both checks the fields and sets host; when it fails nothing is sent and its
        // field errors stay shown.
        if (validHost()) {
            saveHost();
            // Refilling after saving clears the fields and shows the host just used as hints.
            fillHost();
            showProgressBar();
            // A client is built per request because the base URL can change between calls; the
            // scalars converter returns the reply body as a raw String.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(host)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
            RaspberryApi api = retrofit.create(RaspberryApi.class);
            Call<String> call = api.led();
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    hideProgressBar();
                    String result = response.body();
                    message.setText(result);
                    if (result != null) {
                        // Both checks run, so a reply containing both words ends in the off state.
                        if (result.contains(ON)) {
                            on();
                        }
                        if (result.contains(OFF)) {
                            off();
                        }
                    }

                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    hideProgressBar();
                    message.setText(t.getMessage());
                    // After a network failure, fade shows the instructions again on a neutral
                    // background.
                    fade();
                }
            });
        }
    }

    @OnClick(R.id.settings)
    public void toggleSettings() {
        // Any state other than GONE, including INVISIBLE, hides the panel.
        if (ip.getVisibility() == View.GONE) {
            ip.setVisibility(View.VISIBLE);
        } else {
            ip.setVisibility(View.GONE);
        }
    }

    private void on() {
        instructions.setVisibility(View.GONE);
        background.setBackgroundResource(R.color.white);
        message.setTextColor(colorBlack);
    }

    private void off() {
        instructions.setVisibility(View.GONE);
        background.setBackgroundResource(R.color.black);
        message.setTextColor(colorWhite);
    }

    private void fade() {
        instructions.setVisibility(View.VISIBLE);
        background.setBackgroundResource(R.color.fade);
        message.setTextColor(colorBlack);
    }

    private void showProgressBar() {
        raspberry.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        raspberry.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void saveHost() {
        // Keeping defaultHost in step lets an all-empty form fall back to this host.
        defaultHost = host;
        preferences.edit().putString(HOST_KEY, host).apply();
    }

    private void loadHost() {
        // Falls back to defaultHost when nothing has been saved yet.
        host = preferences.getString(HOST_KEY, defaultHost);
        defaultHost = host;
    }

    private void fillHost() {
        // Fields are cleared so that the hints set below are what shows.
        ip1.setText("");
        ip2.setText("");
        ip3.setText("");
        ip4.setText("");
        port.setText("");
        String[] ips = host.split("\\.|:|//");
        ip1.setHint(ips[2]);
        ip2.setHint(ips[3]);
        ip3.setHint(ips[4]);
        ip4.setHint(ips[5]);
        port.setHint(ips[6]);
    }

    /**
     * An entirely empty form is valid and uses the last saved host. Otherwise the first empty
     * field, in order, gets the empty error and focus, and then the first out-of-range number gets
     * the invalid error. The first three numbers allow 0 to 255, the last 1 to 254 and the port 1
     * to 65535, so a last number of 0 or 255 is rejected. Only a fully valid form replaces host.
     */
    private boolean validHost() {
        boolean valid = true;
        if (ip1.getText().toString().isEmpty() && ip2.getText().toString().isEmpty()
                && ip3.getText().toString().isEmpty() && ip4.getText().toString().isEmpty()
                && port.getText().toString().isEmpty()) {
            host = defaultHost;
        } else if (ip1.getText().toString().isEmpty()) {
            ip1.setError(errorEmpty);
            ip1.requestFocus();
            valid = false;
        } else if (ip2.getText().toString().isEmpty()) {
            ip2.setError(errorEmpty);
            ip2.requestFocus();
            valid = false;
        } else if (ip3.getText().toString().isEmpty()) {
            ip3.setError(errorEmpty);
            ip3.requestFocus();
            valid = false;
        } else if (ip4.getText().toString().isEmpty()) {
            ip4.setError(errorEmpty);
            ip4.requestFocus();
            valid = false;
        } else if (port.getText().toString().isEmpty()) {
            port.setError(errorEmpty);
            port.requestFocus();
            valid = false;
        } else {
            int ipNumber1 = Integer.parseInt(ip1.getText().toString());
            int ipNumber2 = Integer.parseInt(ip2.getText().toString());
            int ipNumber3 = Integer.parseInt(ip3.getText().toString());
            int ipNumber4 = Integer.parseInt(ip4.getText().toString());
            if (!HostValidation.validIPNumber(ipNumber1)) {
                ip1.setError(errorInvalid);
                ip1.requestFocus();
                valid = false;
            } else if (!HostValidation.validIPNumber(ipNumber2)) {
                ip2.setError(errorInvalid);
                ip2.requestFocus();
                valid = false;
            } else if (!HostValidation.validIPNumber(ipNumber3)) {
                ip3.setError(errorInvalid);
                ip3.requestFocus();
                valid = false;
            } else if (!HostValidation.validIPLastNumber(ipNumber4)) {
                ip4.setError(errorInvalid);
                ip4.requestFocus();
                valid = false;
            } else {
                // The port is parsed only after all four numbers have passed.
                int portNumber = Integer.parseInt(port.getText().toString());
                if (!HostValidation.validPort(portNumber)) {
                    port.setError(errorInvalid);
                    port.requestFocus();
                    valid = false;
                } else {
                    host = PROTOCOL + ipNumber1 + "." + ipNumber2 + "." + ipNumber3 + "." + ipNumber4 + ":" + portNumber;
                }
            }
        }
        return valid;
    }

    private boolean hasRecordAudioPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestRecordAudioPermission() {
        String requiredPermission = Manifest.permission.RECORD_AUDIO;
        // True when the user has declined before; in that case the rationale is shown as a toast
        // before asking again.
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermission);
        if (showRationale) {
            Toast.makeText(this, permissionRationale, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(this, new String[]{requiredPermission}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this activity's own request code with a single granted result sets up audio. A
        // denial leaves ear null, so the lifecycle methods skip it.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initAudio();
            }
        }
    }


}
