/*
 * Works out which server base address the app talks to and shows a dialog for changing it.
 * getServerAddress returns the fixed live address when SystemUtil.isRelease() is true, and
 * otherwise returns the address saved under "host_key", falling back to the test address.
 * showServerDialog shows the dialog and then fills in its views. A spinner can prefill the edit
 * field. OK strips one trailing slash and writes the entry to both Consts.host and the "host_key"
 * preference. The static prefs and mHostText fields are shared between showServerDialog and the OK
 * listener it registers.
 */
package com.brineto.gossip.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.consts.Consts;

import java.util.ArrayList;

public class ServerUtil {

    /**
     * Reassigned on every call to either method; the OK listener reads whichever instance the
     * latest call stored.
     */
    private static SharedPreferences prefs;

    /**
     * Order matters: onItemSelected maps position 0 and 1 to fixed URLs, and any other position to
     * a bare scheme.
     */
    private static final ArrayList<String> hosts = new ArrayList<>();
    static {
        hosts.add("测试服务器");
        hosts.add("线上服务器");
        hosts.add("手工输入");
    }
    public static String getServerAddress(Context ctx) {
        prefs = ctx.getSharedPreferences("host_key", Context.MODE_PRIVATE);
        return SystemUtil.isRelease() ? "http://live.server.example" : prefs.getString("host_key", "http://test.server.example");
    }
    public static void showServerDialog(final Context ctx) {
        prefs = ctx.getSharedPreferences("host_key", Context.MODE_PRIVATE);
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Get the layout inflater
        final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        builder.setView(inflater.inflate(R.layout.host, null)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Consts.host = mHostText.getText().toString();
                if (Consts.host.endsWith("/")) {
                    Consts.host = Consts.host.substring(0, Consts.host.length()-1);
                }
                // Same key that getServerAddress reads; apply() writes asynchronously, but later
                // reads through the same SharedPreferences already see the new value.
                prefs.edit().putString("host_key", Consts.host).apply();
                // Drops the static reference to the dialog's field once the value has been saved.
                mHostText = null;
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // show() must run before the findViewById calls below, because the dialog's content views
        // only exist once it has been shown.
        dialog.show();
        TextView currentHost = (TextView)dialog.findViewById(R.id.current_host);
        currentHost.setText("当前服务器：" + Consts.host);
        mHostText = (EditText)dialog.findViewById(R.id.host);
        // Always prefilled with the test address, whatever the current host is.
        mHostText.setText("http://test.server.example");
        ArrayAdapter<String> hostsAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, hosts);
        final Spinner spinner = (Spinner)dialog.findViewById(R.id.hosts_spinner);
        spinner.setAdapter(hostsAdapter);
        // The listener is registered from a posted Runnable, so it is attached only after the
        // view's queue runs it, once the spinner has its adapter.
        spinner.post(new Runnable() {
            public void run() {
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String host = "http://";
                        if (position == 0) {
                            host = "http://test.server.example";
                        }
                        else if (position == 1) {
                            host = "http://live.server.example";
                        }
                        mHostText.setText(host);
                        // Moves the cursor to the end of the prefilled address.
                        mHostText.setSelection(mHostText.getText().length());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });
    }

    /**
     * Set by showServerDialog; read by both the spinner callback and the OK listener.
     */
    private static EditText mHostText;
}
