/*
 * Network helpers that run short, blocking HTTP jobs on a two-thread pool and then combine the
 * results. checkConnectivity probes two well-known sites in parallel and maps which of them
 * answered to a ConnectivityState. resolveAuthHosts decodes two stored host names, queries the
 * public DNS-over-HTTPS JSON API for both, and gathers the "data" field of every Answer record.
 * StatusReportTask builds a text report from DialerClient, AuthController and the stored primary
 * IP list on a background thread, then shows it in a dialog. Both helpers wait up to ten seconds
 * for their pool before reading results.
 */
package com.zalmerel.dialer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.zalmerel.dialer.auth.AuthController;
import com.zalmerel.dialer.callback.DialerClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkUtils {
    private static String cachedString = "";
    private static String defaultIndex = "0";

    /**
     * Blocks the calling thread for up to about ten seconds while both probes run.
     */
    public static PrefKeys.ConnectivityState checkConnectivity() {
        PrefKeys.ConnectivityState connectivityState;
        try {
            ReachabilityProbe facebookProbe = new ReachabilityProbe("https://www.facebook.com");
            ReachabilityProbe googleProbe = new ReachabilityProbe("https://www.google.com");
            ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(2);
            newFixedThreadPool.submit(facebookProbe);
            newFixedThreadPool.submit(googleProbe);
            // shutdown stops new work but lets the two queued probes run; awaitTermination then
            // returns when both finish or ten seconds pass, without throwing on timeout, so a slow
            // probe is read with whatever flag it holds then.
            newFixedThreadPool.shutdown();
            newFixedThreadPool.awaitTermination(10L, TimeUnit.SECONDS);
            // Priority order: the second probe succeeding gives Full, otherwise the first
            // succeeding gives Selected, otherwise Limited; e.g. first true and second false gives
            // Selected. Connectivity_None is never returned here.
            connectivityState = googleProbe.isReachable() ? PrefKeys.ConnectivityState.Connectivity_Full : facebookProbe.isReachable() ? PrefKeys.ConnectivityState.Connectivity_Selected : PrefKeys.ConnectivityState.Connectivity_Limited;
        } catch (Exception e) {
            Log.d("Connectivity-check", e.toString());
            // Any exception, such as an interrupt while waiting, falls back to Limited.
            connectivityState = PrefKeys.ConnectivityState.Connectivity_Limited;
        }
        return connectivityState;
    }

    // Resolves both configured host names over DNS-over-HTTPS and collects the answer records
    public static List<String> resolveAuthHosts() {
        // Answers for the first name come before those for the second; an empty list means neither
        // lookup gave records or something threw before any were added.
        List<String> list = new ArrayList<>();
        try {
            // Both names are decoded with the same key; the decoded text is appended to the query
            // URL as is, without URL encoding.
            String firstName = com.zalmerel.dialer.util.NetworkUtils.xorDecode("53266502", DnsHostNames.encodedNames[0]);
            String secondName = com.zalmerel.dialer.util.NetworkUtils.xorDecode("53266502", DnsHostNames.encodedNames[1]);
            String firstUrl = "https://dns.google.com/resolve?name=" + firstName;
            String secondUrl = "https://dns.google.com/resolve?name=" + secondName;
            HttpFetcher firstFetcher = new HttpFetcher(firstUrl);
            HttpFetcher secondFetcher = new HttpFetcher(secondUrl);
            ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(2);
            newFixedThreadPool.submit(firstFetcher);
            newFixedThreadPool.submit(secondFetcher);
            newFixedThreadPool.shutdown();
            // HttpFetcher.call and getBody lock the same object, so reading a body after this wait
            // still blocks until a fetch in progress ends.
            newFixedThreadPool.awaitTermination(10L, TimeUnit.SECONDS);
            String firstBody = firstFetcher.getBody();
            if (firstBody != null && !firstBody.isEmpty()) {
                // optJSONArray gives null when the response has no Answer key, for example a name
                // with no records, and the loop condition handles that; getString throws if a
                // record lacks data, which skips the rest including the second name.
                JSONArray answers = new JSONObject(firstBody).optJSONArray("Answer");
                for (int i = 0; answers != null && i < answers.length(); i++) {
                    list.add(answers.getJSONObject(i).getString("data"));
                }
            }
            String secondBody = secondFetcher.getBody();
            if (secondBody != null && !secondBody.isEmpty()) {
                JSONArray answers = new JSONObject(secondBody).optJSONArray("Answer");
                for (int i = 0; answers != null && i < answers.length(); i++) {
                    list.add(answers.getJSONObject(i).getString("data"));
                }
            }
        } catch (Exception e) {
            // A failure ends collection early, but the partial list gathered so far is still
            // returned.
            Log.e("resolveAuthHosts", e.toString());
        }
        return list;
    }

    /**
     * onPreExecute shows a cancelable progress dialog on the UI thread, doInBackground builds the
     * report string, and onPostExecute dismisses the progress dialog and shows the report; the raw
     * AsyncTask type passes the result as Object, cast back to String.
     */
    public static final class StatusReportTask extends AsyncTask {
        private Context ctx;
        private ProgressDialog pg;

        public StatusReportTask(Context context) {
            ctx = context;
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            DialerClient instance = DialerClient.getInstance();
            // While AuthController.resolving is set the auth part shows a fixed word instead of
            // the client's address; with no DialerClient instance all three addresses are empty.
            String authAddress = instance != null ? AuthController.resolving ? "https" : instance.GetAuthAddress() : "";
            String vpnAddress = instance != null ? instance.GetVpnAddress() : "";
            String dnsAddress = instance != null ? instance.GetDnsAddress() : "";
            StringBuilder sb = new StringBuilder();
            sb.append("Auth Ip : ").append(authAddress).append("").append(vpnAddress).append("").append(dnsAddress).append("").append(AuthController.mcc).append("").append(AuthController.mnc).append("\nProfile ID: ").append(PrefKeys.profileId).append("\n");
            int i = 0;
            // The list is stored Base64 encoded under primaryIpListKey by PrefKeys.saveFullConfig
            // or saveBackupConfig, and is decoded with the same default flag before parsing.
            List<String> parseIpList = com.zalmerel.dialer.util.NetworkUtils.parseIpList(Base64.decode(Preferences.getString(ctx, PrefKeys.primaryIpListKey, ""), 0));
            if (parseIpList.size() > 0) {
                sb.append("");
            }
            while (i < parseIpList.size()) {
                // Entries are numbered from 1, one per line, e.g. "1. " followed by the first
                // address, then "2. " and the second.
                sb.append((i + 1) + ". " + parseIpList.get(i) + "\n");
                i++;
            }
            return sb.toString();
        }

        @Override
        protected final void onPostExecute(Object obj) {
            String str = (String) obj;
            // The progress dialog is dismissed and dropped before the report dialog appears, so
            // the two are not shown together.
            if (pg != null) {
                pg.dismiss();
                pg = null;
            }
            new AlertDialog.Builder(ctx).setMessage(str).setPositiveButton("", null).setCancelable(true).create().show();
        }

        @Override
        protected final void onPreExecute() {
            // The null check keeps a single progress dialog per task instance.
            if (pg == null) {
                pg = new ProgressDialog(ctx);
                pg.setCancelable(true);
            }
            pg.show();
        }
    }

    /**
     * Records whether a connection to the url can be opened within ten seconds; call always
     * returns null and callers read the outcome through isReachable once the pool is done.
     */
    public static final class ReachabilityProbe implements Callable<Object> {
        private boolean reachable = false;
        private String url;

        public ReachabilityProbe(String str) {
            url = str;
        }

        public final synchronized boolean isReachable() {
            return reachable;
        }

        @Override
        public final Object call() {
            try {
                // Only connecting is tested and no response is read; the cast relies on an http or
                // https URL, which both callers pass, and any exception, including a timeout,
                // leaves reachable false.
                URLConnection openConnection = new URL(url).openConnection();
                openConnection.setConnectTimeout(10000);
                openConnection.connect();
                ((HttpURLConnection) openConnection).disconnect();
                reachable = true;
            } catch (Exception e) {
                reachable = false;
            }
            return null;
        }
    }
    /**
     * Downloads the whole response at url as UTF-8 text into body, with five-second connect and
     * read timeouts; lines are joined without their line breaks.
     */
    public static final class HttpFetcher implements Callable<Object> {
        private boolean success = false;
        private String body = "";
        private String url;

        public HttpFetcher(String urlIn) { url = urlIn; }

        public final synchronized String getBody() { return body; }

        @Override
        public final synchronized Object call() {
            try {
                URLConnection conn = new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) break;
                    body = body + line;
                }
                reader.close();
                success = true;
            } catch (Exception e) {
                success = false;
            }
            return null;
        }
    }

}
