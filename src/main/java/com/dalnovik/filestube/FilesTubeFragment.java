/*
 * Runs a file-search screen: it builds a query URL from the form state (search text, type, sort,
 * hosts, size range, page), fetches the result page in the background and pulls results and option
 * lists out of its HTML with regular expressions. Those expressions arrive as JSON strings, either
 * from Server.getFilestube or from the local "filestube.props" file. When an expression stops
 * matching, it is blanked and saved, so the next Query fetches a fresh set. Tapping a result runs
 * LinksAdd, which fetches that result's page, extracts its links and hands them to a controller
 * through ClientFragment.linksAdd. Control starts in onActivityCreated, which calls initFormValues
 * and then initForm; after that, the Apply button and reaching the end of the list each start a
 * Query.
 */
package com.dalnovik.filestube;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dalnovik.common.ArrayAdapter;
import com.dalnovik.common.ContextFragmentDialog;
import com.dalnovik.common.ListFragment;
import com.dalnovik.controller.ClientFragment;
import com.dalnovik.controller.Controller;
import com.dalnovik.controller.Controllers;
import com.dalnovik.ui.TextView;

import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.Preferences;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Server;
import fr.obrinor.jdcaptcha.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List fragment whose rows are LinkElement results. Its fields hold the form choices and the
 * pattern JSON strings, which the UI thread and the Query and LinksAdd background tasks all read
 * and write.
 */
public class FilesTubeFragment extends ListFragment {

    private ContextFragmentDialog contextFragmentDialog;
    private Controller controller;
    private Controllers controllers;
    /**
     * Set by parseNextPage when the page shows a current page number. onReachEnds clears it before
     * loading, so each page is requested at most once.
     */
    private boolean hasNextPage;
    /**
     * The result being added. addLink sets it before LinksAdd or the controller dialog runs, and
     * both read it later.
     */
    private LinkElement linkElement;
    /**
     * Page to request next. A value of 1 means a first page and a replaced list; parseNextPage
     * sets it to the shown page plus one.
     */
    private int page;
    private Preferences preferences;
    /**
     * Marks that a form choice changed, so Apply writes all choices to preferences.
     */
    private boolean preferencesUpdate;
    /**
     * Last applied search text. It stays null until Apply, and an empty value means Query parses
     * no results.
     */
    private String search;
    /**
     * Comma-separated host names, matched by index with sitesValues (the i-th name labels the i-th
     * value).
     */
    private String sitesNames;
    private String sitesPatterns;
    /**
     * Comma-separated subset of sitesValues sent as the hosting parameter. An empty string means
     * all hosts and adds no parameter.
     */
    private String sitesSelected;
    private String sitesValues;
    /**
     * Raw text of the size boxes. When both sizeFrom and sizeTo are empty, no size segment is
     * added to the query.
     */
    private String sizeFrom;
    private String sizeTo;
    /**
     * Comma-separated sort labels, matched by index with sortValues.
     */
    private String sortNames;
    private String sortPatterns;
    /**
     * One entry of sortValues. An empty string adds no sort parameter.
     */
    private String sortSelected;
    private String sortValues;
    /**
     * Type value substituted verbatim, without URL encoding, for the select placeholder.
     */
    private String typeSelected;
    private String typesPatterns;
    /**
     * Comma-separated type values. The type dialog also shows them as labels.
     */
    private String typesValues;
    /**
     * JSON with start and end block regexes, a matches array and min_matches; read by parseResults
     * and parseResult.
     */
    private String resultsPatterns;
    /**
     * JSON with start and end regexes around the pager and a current object giving the pattern and
     * group of the shown page number.
     */
    private String pagePatterns;
    /**
     * JSON whose match object gives the regex and group that extract the links from a result's
     * page.
     */
    private String linksPatterns;

    private static final String FILESTUBE_HOST = "http://www.filestube.to/";
    /**
     * Query template; Query replaces %search and %select and then appends the optional fields.
     */
    private static final String FILESTUBE_QUERY_URL = FILESTUBE_HOST + "query.html?q=%search&select=%select&sah=1";
    private static final String SEARCH_PATTERN = "%search";
    private static final String SELECT_PATTERN = "%select";
    /**
     * Keys of the entries stored in the "filestube.props" properties file.
     */
    private static final String SITES_PATTERNS = "sitesPatterns";
    private static final String SITES_NAMES = "sitesNames";
    private static final String SITES_VALUES = "sitesValues";
    private static final String SIZE_FROM_PATTERN = "%sizeFrom";
    private static final String SIZE_TO_PATTERN = "%sizeTo";
    /**
     * Size segment. With sizeFrom "10" and sizeTo "" it becomes
     * "&size=custom&sizefrom=10&sizeto=".
     */
    private static final String SIZE_PATTERN = "&size=custom&sizefrom=" + SIZE_FROM_PATTERN + "&sizeto=" + SIZE_TO_PATTERN;
    private static final String SORT_VALUES = "sortValues";
    private static final String SORT_PATTERNS = "sortPatterns";
    private static final String SORT_NAMES = "sortNames";
    private static final String TYPES_VALUES = "typesValues";
    private static final String TYPES_PATTERNS = "typesPatterns";
    /**
     * Appended only when page is above 1.
     */
    private static final String PAGE_FIELD = "&page=";
    private static final String PAGE_PATTERNS = "pagePatterns";
    private static final String RESULTS_PATTERNS = "resultsPatterns";
    private static final String LINKS_PATTERNS = "linksPatterns";
    private static final String SORT_FIELD = "&sort=";
    private static final String HOST_FIELD = "&hosting=";

    /**
     * Resets the search state, installs the adapter and listeners, then loads cached option lists
     * and patterns (which can start a Query) and fills the form.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        search = null;
        preferencesUpdate = false;
        page = 1;
        hasNextPage = false;
        // The adapter is installed before initFormValues, because the Query that method may start
        // adds its results to this adapter in onPostExecute.
        ResultsAdapter resultsAdapter = new ResultsAdapter(context);
        resultsAdapter.clear();
        resultsAdapter.setOnReachEnds(onReachEnds);
        controllers = new Controllers(context);
        controllers.setAllEnabled();
        preferences = new Preferences(context);

        resultsAdapter.setOnClickListener(onClickListener);
        // A long click exists to pick a controller, so it is wired only when there are several
        // controllers to choose from.
        if (controllers.getCount() > 1)
            resultsAdapter.setOnLongClickListener(onLongClickListener);
        setArrayAdapter(resultsAdapter);

        initFormValues();
        // Passing null makes initForm use getView(). If the view is not yet available, initForm
        // does nothing.
        initForm(null);
    }

    /**
     * Inflates the layout and, when a search was already applied, copies its text into the search
     * widgets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filestube, container, false);
        initHeader(view);
        updateSearch(view);
        return view;
    }

    /**
     * Background search. doInBackground ensures the patterns are present, builds and fetches the
     * URL and parses the page; onPostExecute then updates the form and the list on the UI thread.
     */
    private class Query extends AsyncTask<String, Void, Integer> {

        /**
         * Status codes returned by doInBackground and checked in onPostExecute.
         */
        private static final int STATUS_TIMEOUT = 0;
        private static final int STATUS_FAIL = 1;
        private static final int STATUS_OK = 2;

        /**
         * Set by parseResult when a block matched fewer than min_matches patterns or
         * resultsPatterns could not be read; parseResults then blanks resultsPatterns.
         */
        private boolean resetResultsPattern;
        /**
         * Results built off the UI thread and handed to the adapter in onPostExecute.
         */
        private ArrayList<LinkElement> arrayList;
        /**
         * True for page 1 so the list is replaced, false for later pages so results are appended.
         * When doInBackground returns before building the URL, it keeps its default false and the
         * current list stays.
         */
        private boolean clearFirst;
        /**
         * Loaded from the file only when a parser changes something. A non-null value after
         * parsing means doInBackground saves it.
         */
        private Properties properties;

        /**
         * Results are added even after an error dialog. On a failed fetch arrayList is empty, so
         * nothing is added.
         */
        @Override
        protected void onPostExecute(Integer status) {
              dismissProgressDialog();
              // Hides the "loading next results" line that onReachEnds shows.
              getView().findViewById(R.id.status).setVisibility(View.GONE);
              // Refreshes the form so that new site, sort or type lists and labels appear.
              initForm(null);
              if (status == STATUS_TIMEOUT) {
                  showErrorDialog(R.string.no_connection);
              } else if (status == STATUS_FAIL) {
                  showErrorDialog(R.string.server_fail_error);
              }
              ResultsAdapter resultsAdapter = ((ResultsAdapter)getArrayAdapter());
              if (clearFirst) {
                  resultsAdapter.clear();
              }
              if (arrayList.size() > 0) {
                  for(int i = 0 ; i < arrayList.size() ; i++) {
                      resultsAdapter.add(arrayList.get(i));
                  }
              }
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            // Starts as a timeout, so both a missing pattern reply and a null page fetch report no
            // connection.
            int status = STATUS_TIMEOUT;
            arrayList = new ArrayList<LinkElement>();
            arrayList.clear();
            // If any of the six pattern strings is missing or was blanked after a failed match,
            // all six are fetched again from Server.
            if (sitesPatterns == null || sitesPatterns.equals("")
                    || typesPatterns == null || typesPatterns.equals("")
                    || pagePatterns == null || pagePatterns.equals("")
                    || sortPatterns == null || sortPatterns.equals("")
                    || resultsPatterns == null || resultsPatterns.equals("")
                    || linksPatterns == null || linksPatterns.equals("")) {

                // Nulling these lists makes parseSites and parseTypes treat whatever they extract
                // as changed, so the new lists and patterns get stored.
                sitesNames = null;
                sitesValues = null;
                typesValues = null;

                Server server = new Server(context);
                server.setPreferencesTimeout();
                String content = Utilities.getJSON(server.getFilestube());
                // A null reply is reported as a timeout, not as a failure.
                if (content == null)
                    return status;

                try {
                    JSONObject jobject = new JSONObject(content);
                    // The reply must have status "OK" and a content object holding hosts, types,
                    // page, results, sort and links. Keys read before a missing one stay assigned,
                    // but the task returns STATUS_FAIL.
                    if (jobject.has("status") && jobject.getString("status").equals("OK") && jobject.has("content")) {
                        JSONObject jcontent = jobject.getJSONObject("content");
                        if (jcontent.has("hosts")) {
                            sitesPatterns = jcontent.getString("hosts");
                        } else
                            return STATUS_FAIL;
                        if (jcontent.has("types")) {
                            typesPatterns = jcontent.getString("types");
                        } else
                            return STATUS_FAIL;
                        if (jcontent.has("page")) {
                            pagePatterns = jcontent.getString("page");
                        } else
                            return STATUS_FAIL;
                        if (jcontent.has("results")) {
                            resultsPatterns = jcontent.getString("results");
                        } else
                            return STATUS_FAIL;
                        if (jcontent.has("sort")) {
                            sortPatterns = jcontent.getString("sort");
                        } else
                            return STATUS_FAIL;
                        if (jcontent.has("links")) {
                            linksPatterns = jcontent.getString("links");
                        } else
                            return STATUS_FAIL;

                    } else
                        return STATUS_FAIL;
                } catch (JSONException e) {
                    Log.e("Fail to parse response", e);
                    return STATUS_FAIL;
                }
            }

            String httpRequest = FILESTUBE_QUERY_URL;
            try {
                // With no search text, the fallback word "test" is queried, so the page can still
                // be fetched for its option lists. Results are parsed only for a real search.
                if (search != null && !search.equals("")) {
                    httpRequest = httpRequest.replace(SEARCH_PATTERN, URLEncoder.encode(search, "UTF-8"));
                } else {
                    httpRequest = httpRequest.replace(SEARCH_PATTERN, URLEncoder.encode("test", "UTF-8"));
                }
            } catch (Exception e) {
              httpRequest = httpRequest.replace(SEARCH_PATTERN, "test");
            }
            httpRequest = httpRequest.replace(SELECT_PATTERN, typeSelected);
            // sortSelected, sitesSelected, sizeFrom and sizeTo must be non-null here;
            // initFormValues reads them from preferences with "" defaults. For example, search "a
            // b", type "All", hosts "x,y" and no sort or size give
            // "query.html?q=a+b&select=All&sah=1&hosting=x,y".
            if (!sortSelected.equals(""))
                httpRequest += SORT_FIELD + sortSelected;
            if (!sitesSelected.equals(""))
               httpRequest += HOST_FIELD + sitesSelected;
            if (!sizeFrom.equals("") || !sizeTo.equals("")) {
                httpRequest += SIZE_PATTERN.replace(SIZE_FROM_PATTERN, sizeFrom).replace(SIZE_TO_PATTERN, sizeTo);
            }
            clearFirst = true;
            // Later pages add the page field and append to the list; page 1 replaces it.
            if (page > 1) {
                httpRequest += PAGE_FIELD + page;
                clearFirst = false;
            }

            String content = serverGet(httpRequest);
            // Reset before parsing so that only changes from this page are saved.
            properties = null;
            if (content != null) {
                parseSites(content);
                parseTypes(content);
                parseSort(content);
                // Results and the pager are read only for a real search, not for the fallback
                // query.
                if (search != null && !search.equals("")) {
                    parseResults(content);
                    parseNextPage(content);
                }
                // Once anything changed, the page and results patterns are written too, because
                // either may have been blanked. The file is rewritten as a whole.
                if (properties != null) {
                    properties.setProperty(PAGE_PATTERNS, pagePatterns);
                    properties.setProperty(RESULTS_PATTERNS, resultsPatterns);
                    saveProperties(properties);
                }
                status = STATUS_OK;
            }
            return status;
        }

        /**
         * Cuts content at the first occurrence of end. For example, "movie.avi|x" with end "|"
         * gives "movie.avi". If end is absent or sits at index 0, content is returned unchanged.
         */
        private String getSubstring(String content, String end) {
            if (content.indexOf(end) > 0) {
                return content.substring(0, content.indexOf(end));
            }
            return content;
        }

        /**
         * Runs every entry of the matches array against one result block. Each entry that finds a
         * match adds one to the count and fills the fields whose group numbers it names; a later
         * entry overwrites a field an earlier one set. Returns null when no entry matched. With 3
         * entries, min_matches 2 and one hit, the element is still returned but
         * resetResultsPattern is set.
         */
        private LinkElement parseResult(String content) {
            LinkElement linkElement = null;
            JSONArray jarray = null;
            int minMatches = 0;
            try {
                JSONObject jobject = new JSONObject(resultsPatterns);
                jarray = jobject.getJSONArray("matches");
                minMatches = jobject.getInt("min_matches");
            } catch (JSONException e) {
                Log.e("Fail to parse JSON array",e);
                resetResultsPattern = true;
                return null;
            }
            int currentMatches = 0;
            for (int i = 0; i < jarray.length(); i++) {
                try {
                    JSONObject jobject = jarray.getJSONObject(i);
                    Pattern p = Pattern.compile(jobject.getString("pattern"));
                    Matcher m = p.matcher(content);
                    if (m.find()) {
                        ++currentMatches;
                        if (linkElement == null) {
                            linkElement = new LinkElement();
                            // The rating is fixed at "0" here, so getRating returns 0 for these
                            // elements.
                            linkElement.setRating("0");
                        }
                        if (jobject.has("title")) {
                            // The field's value is the group whose number the JSON gives,
                            // optionally cut at the matching "_end" text through getSubstring.
                            String s = m.group(jobject.getInt("title"));
                            if (jobject.has("title_end")) {
                                s = getSubstring(s, jobject.getString("title_end"));
                            }
                            linkElement.setTitle(s);
                        }
                        if (jobject.has("url")) {
                            String s = m.group(jobject.getInt("url"));
                            if (jobject.has("url_end")) {
                                s = getSubstring(s, jobject.getString("url_end"));
                            }
                            linkElement.setURL(s);
                        }
                        if (jobject.has("size")) {
                            String s = m.group(jobject.getInt("size"));
                            if (jobject.has("size_end")) {
                                s = getSubstring(s, jobject.getString("size_end"));
                            }
                            linkElement.setSize(s);
                        }
                        if (jobject.has("extension")) {
                            String s = m.group(jobject.getInt("extension"));
                            if (jobject.has("extension_end")) {
                                s = getSubstring(s, jobject.getString("extension_end"));
                            }
                            linkElement.setExtension(s);
                        }
                        if (jobject.has("parts")) {
                            String s = m.group(jobject.getInt("parts"));
                            if (jobject.has("parts_end")) {
                                s = getSubstring(s, jobject.getString("parts_end"));
                            }
                            linkElement.setPart(s);
                        }
                        if (jobject.has("host")) {
                            String s = m.group(jobject.getInt("host"));
                            if (jobject.has("host_end")) {
                                s = getSubstring(s, jobject.getString("host_end"));
                            }
                            linkElement.setHost(s);
                        }
                        if (jobject.has("date")) {
                            String s = m.group(jobject.getInt("date"));
                            if (jobject.has("date_end")) {
                                s = getSubstring(s, jobject.getString("date_end"));
                            }
                            linkElement.setDate(s);
                        }
                    }
                } catch (JSONException e) {
                    // A broken entry is skipped, and the remaining entries still apply.
                    Log.e("Fail to parse array",e);
                }
            }
            if (currentMatches < minMatches)
                resetResultsPattern = true;
            return linkElement;
        }

        /**
         * Splits the page into at most 100 blocks. Each block runs from the end of a start match
         * to the beginning of the next end match, and each new start search begins at the previous
         * end match.
         */
        private void parseResults(String content) {
            if (resultsPatterns != null && !resultsPatterns.equals("")) {
                try {
                    JSONObject jobject = new JSONObject(resultsPatterns);
                    String start = jobject.getString("start");
                    String end = jobject.getString("end");
                    int lastEnd = 0;
                    int i = 0;
                    // Cleared before the loop so that only failures in this page count.
                    resetResultsPattern = false;
                    for(; i < 100; i++) {
                        Pattern p = Pattern.compile(start);
                        Matcher m = p.matcher(content);
                        if (m.find(lastEnd)) {
                            int lastStart = m.end();
                            p = Pattern.compile(end);
                            m = p.matcher(content);
                            if (m.find(lastStart)) {
                                // The next start search begins at this end match's start. For
                                // example, with start "<li>" and end "</li>", consecutive items
                                // are read one after another.
                                lastEnd = m.start();
                                String result = content.substring(lastStart, lastEnd);
                                LinkElement linkElement = parseResult(result);
                                if (linkElement != null)
                                    arrayList.add(linkElement);
                            } else
                                break;
                        } else
                            break;
                    }
                    // i is 0 only when no complete block was found. Either that or a weak block
                    // blanks resultsPatterns, and loading properties makes doInBackground save the
                    // blank, so the next Query refetches. Results already extracted are kept.
                    if (i == 0 || resetResultsPattern) {
                        if (properties == null) {
                            properties = initProperties();
                        }
                        resultsPatterns = "";
                    }
                } catch (JSONException e) {
                    Log.e("Fail to parse JSON array",e);
                    return;
                }
            }
        }

        /**
         * Finds the pager region between the start and end regexes, then reads the shown page
         * number from it. A shown page of 3 sets page to 4 and hasNextPage to true. With no
         * number, hasNextPage stays false.
         */
        private void parseNextPage(String content) {
            hasNextPage = false;
            if (pagePatterns != null && !pagePatterns.equals("")) {
                String start;
                // Inside this method, search holds the end regex, not the search text.
                String search;
                JSONObject jobjectCurrent;
                try {
                    JSONObject jobject = new JSONObject(pagePatterns);
                    start = jobject.getString("start");
                    search = jobject.getString("end");
                    jobjectCurrent = jobject.getJSONObject("current");
                } catch (JSONException e) {
                    Log.e("Fail to parse JSON array",e);
                    return;
                }
                Pattern p = Pattern.compile(start);
                Matcher m = p.matcher(content);
                if (m.find()) {
                    int lastEnd = m.end();
                    p = Pattern.compile(search);
                    m = p.matcher(content);
                    if (m.find(lastEnd)) {
                        content = content.substring(lastEnd, m.start());
                        try {
                            p = Pattern.compile(jobjectCurrent.getString("pattern"));
                            m = p.matcher(content);
                            if (m.find()) {
                                page = Integer.parseInt(m.group(jobjectCurrent.getInt("value")))+1;
                                hasNextPage = true;
                            }
                        } catch (JSONException e) {
                            Log.e("Fail to parse content",e);
                        }
                    } else {
                        // A missing end of the pager region blanks pagePatterns and marks the
                        // properties for saving, so the next Query refetches.
                        if (properties == null) {
                            properties = initProperties();
                        }
                        pagePatterns = "";
                    }
                } else {
                    // A missing start of the pager region is handled the same way.
                    if (properties == null) {
                        properties = initProperties();
                    }
                    pagePatterns = "";
                }
            }
        }

        /**
         * Extracts the host options from the region between the start and end regexes. match_all
         * finds the value of the "all hosts" option, which is left out; match gives each remaining
         * host's value and name, joined by commas in page order. For example, options all, h1 and
         * h2 give values "v1,v2" and names "h1,h2".
         */
        private void parseSites(String content) {
                if (sitesPatterns != null && !sitesPatterns.equals("")) {
                    String lstValues = "";
                    String lstNames = "";
                    String start;
                    String end;
                    JSONObject jallObject;
                    JSONObject jsitesObject;
                    try {
                        JSONObject jobject = new JSONObject(sitesPatterns);
                        start = jobject.getString("start");
                        end = jobject.getString("end");
                        jallObject = jobject.getJSONObject("match_all");
                        jsitesObject = jobject.getJSONObject("match");
                    } catch (JSONException e) {
                        Log.e("Fail to parse JSON array",e);
                        return;
                    }
                    Pattern p = Pattern.compile(start);
                    Matcher m = p.matcher(content);
                    // When the region is not found, the lists and pattern stay as they are.
                    if (m.find()) {
                        int lastEnd = m.end();
                        p = Pattern.compile(end);
                        m = p.matcher(content);
                        if (m.find(lastEnd)) {
                            content = content.substring(lastEnd, m.start());
                            try {
                                p = Pattern.compile(jallObject.getString("pattern"));
                                m = p.matcher(content);
                                String allValue = "";
                                if (m.find()) {
                                    allValue = m.group(jallObject.getInt("value"));
                                }
                                p = Pattern.compile(jsitesObject.getString("pattern"));
                                m = p.matcher(content);
                                while (m.find()) {
                                    String value = m.group(jsitesObject.getInt("value"));
                                    if (!value.equals(allValue)) {
                                        if (!lstValues.equals("")){
                                            lstValues += ",";
                                            lstNames += ",";
                                        }
                                        lstValues += m.group(jsitesObject.getInt("value"));
                                        lstNames += m.group(jsitesObject.getInt("name"));
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e("Fail to parse content",e);
                            }
                            // A null list, as after a pattern refetch, always counts as a change.
                            // On any change the lists and pattern are stored; an empty list blanks
                            // sitesPatterns so it gets refetched.
                            if (sitesNames == null || sitesValues == null || !sitesNames.equals(lstNames) || !sitesValues.equals(lstValues)) {
                                sitesNames = lstNames;
                                sitesValues = lstValues;
                                if (sitesNames.equals(""))
                                    sitesPatterns = "";

                                if (properties == null) {
                                    properties = initProperties();
                                }
                                properties.setProperty(SITES_NAMES, sitesNames);
                                properties.setProperty(SITES_VALUES, sitesValues);
                                properties.setProperty(SITES_PATTERNS, sitesPatterns);
                            }
                        }
                    }
            }
        }

        /**
         * Extracts the sort options from the region between the start and end regexes. For each
         * match, the subvalue group is run through subpattern to get the value group, and the name
         * group gives the label.
         */
        private void parseSort(String content) {
            if (sortPatterns != null && !sortPatterns.equals("")) {
                String lstValues = "";
                String lstNames = "";
                String start;
                String end;
                JSONObject jsortObject;
                try {
                    JSONObject jobject = new JSONObject(sortPatterns);
                    start = jobject.getString("start");
                    end = jobject.getString("end");
                    jsortObject = jobject.getJSONObject("match");
                } catch (JSONException e) {
                    Log.e("Fail to parse JSON array",e);
                    return;
                }
                Pattern p = Pattern.compile(start);
                Matcher m = p.matcher(content);
                if (m.find()) {
                    int lastEnd = m.end();
                    p = Pattern.compile(end);
                    m = p.matcher(content);
                    if (m.find(lastEnd)) {
                        content = content.substring(lastEnd, m.start());
                        try {
                            p = Pattern.compile(jsortObject.getString("pattern"));
                            Pattern pvalue = Pattern.compile(jsortObject.getString("subpattern"));
                            m = p.matcher(content);
                            while (m.find()) {
                                String value = m.group(jsortObject.getInt("subvalue"));
                                Matcher mvalue = pvalue.matcher(value);
                                if (mvalue.find()) {
                                    value = mvalue.group(jsortObject.getInt("value"));
                                } else
                                    value = "";
                                // The separator test uses lstNames because a value can be empty.
                                // Names "N1,N2" with an unreadable first value give values ",v2".
                                if (!lstNames.equals("")) {
                                    lstValues += ",";
                                    lstNames += ",";
                                }
                                lstValues += value;
                                lstNames += m.group(jsortObject.getInt("name"));
                            }
                        } catch (JSONException e) {
                            Log.e("Fail to parse content",e);
                        }
                        // A change is stored in the same way as in parseSites, and an empty name
                        // list blanks sortPatterns.
                        if (sortNames == null || sortValues == null || !sortNames.equals(lstNames) || !sortValues.equals(lstValues)) {
                            sortNames = lstNames;
                            sortValues = lstValues;
                            if (sortNames.equals(""))
                                sortPatterns = "";

                            if (properties == null) {
                                properties = initProperties();
                            }
                            properties.setProperty(SORT_NAMES, sortNames);
                            properties.setProperty(SORT_VALUES, sortValues);
                            properties.setProperty(SORT_PATTERNS, sortPatterns);
                        }
                    }
                }
            }
        }

        /**
         * Extracts the type values between the start and end regexes. The match_all value comes
         * first and every other distinct match follows it; for example "All", "Video" and "Audio"
         * become "All,Video,Audio". Only values are kept, and the type dialog shows them as
         * labels.
         */
        private void parseTypes(String content) {
            String lstValues = "";

            if (typesPatterns != null && !typesPatterns.equals("")) {
                String start;
                String end;
                JSONObject jallObject;
                JSONObject jtypesObject;
                try {
                    JSONObject jobject = new JSONObject(typesPatterns);
                    start = jobject.getString("start");
                    end = jobject.getString("end");
                    jallObject = jobject.getJSONObject("match_all");
                    jtypesObject = jobject.getJSONObject("match");
                } catch (JSONException e) {
                    Log.e("Fail to parse JSON array",e);
                    return;
                }
                Pattern p = Pattern.compile(start);
                Matcher m = p.matcher(content);
                if (m.find()) {
                    int lastEnd = m.end();
                    p = Pattern.compile(end);
                    m = p.matcher(content);
                    if (m.find(lastEnd)) {
                        content = content.substring(lastEnd, m.start());
                        try {
                            p = Pattern.compile(jallObject.getString("pattern"));
                            m = p.matcher(content);
                            String allValue = "";
                            if (m.find()) {
                                allValue = m.group(jallObject.getInt("value"));
                                lstValues = allValue;
                            }

                            p = Pattern.compile(jtypesObject.getString("pattern"));
                            m = p.matcher(content);
                            while (m.find()) {
                                String value = m.group(jtypesObject.getInt("value"));
                                if (!value.equals(allValue)) {
                                    if (!lstValues.equals(""))
                                        lstValues += ",";
                                    lstValues += m.group(jtypesObject.getInt("value"));
                                }
                            }
                        } catch (JSONException e) {
                           Log.e("Fail to parse content",e);
                        }
                        // A change is stored, and an empty list blanks typesPatterns so it gets
                        // refetched.
                        if (typesValues == null || !typesValues.equals(lstValues)) {
                            typesValues = lstValues;
                            if (typesValues.equals(""))
                                typesPatterns = "";

                            if (properties == null) {
                                properties = initProperties();
                            }
                            properties.setProperty(TYPES_VALUES, typesValues);
                            properties.setProperty(TYPES_PATTERNS, typesPatterns);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the page of the chosen result, extracts its links with linksPatterns and passes them
     * to ClientFragment.linksAdd with the controller, search text and links. It relies on
     * linkElement and controller being set before execute.
     */
    private class LinksAdd extends AsyncTask<String, Void, Integer> {

        private static final int STATUS_TIMEOUT = 0;
        private static final int STATUS_FAIL = 1;
        private static final int STATUS_OK = 2;

        /**
         * Only STATUS_FAIL shows an error; a timeout just closes the progress dialog.
         */
        @Override
        protected void onPostExecute(Integer status) {
            dismissProgressDialog();
            if (status == STATUS_FAIL) {
                showErrorDialog(R.string.fail_add_links, 0, null, null);
            }
        }

        /**
         * Returns the match group that the match object names, or null. When the regex finds
         * nothing, linksPatterns is blanked.
         */
        private String parseResult(String content) {
            String result = null;
            if (linksPatterns != null && !linksPatterns.equals("")) {
                try {
                    JSONObject jobject = new JSONObject(linksPatterns);
                    JSONObject jmatchObject = jobject.getJSONObject("match");
                    try {
                        Pattern p = Pattern.compile(jmatchObject.getString("pattern"));
                        Matcher m = p.matcher(content);
                        if (m.find()) {
                            result = m.group(jmatchObject.getInt("value"));
                        } else {
                            linksPatterns = "";
                        }
                    } catch (JSONException e) {
                       Log.e("Fail to parse JSON", e);
                    }
                } catch (JSONException e) {
                    Log.e("Fail to parse JSON array",e);
                }
            }
            return result;
        }

        @Override
        protected Integer doInBackground(String... arg) {
            int status = STATUS_TIMEOUT;
            // The result URL parsed from the page is relative to the host.
            String link = FILESTUBE_HOST + linkElement.getURL();
            String content = serverGet(link);
            if (content != null) {
                String links = parseResult(content);
                // A blank link pattern is written back into the reloaded properties, keeping the
                // other entries, so the next Query refetches all patterns.
                if (linksPatterns == null || linksPatterns.equals("")) {
                    Properties properties = initProperties();
                    properties.setProperty(LINKS_PATTERNS, linksPatterns);
                    saveProperties(properties);
                }
                // Fails unless links were extracted and ClientFragment.linksAdd returns true.
                status = STATUS_FAIL;
                if (links != null && ClientFragment.linksAdd(context, controller, search, links, "false")) {
                    status = STATUS_OK;
                }
            }
            return status;
        }

    }

    /**
     * One search result holding the strings captured by parseResult. Its getters return markup for
     * TextView.setCustomText.
     */
    private class LinkElement {
        private String title, extension, size, date, part, url, host, rating;
        public void setTitle(String s) {
            title = s;
        }
        public String getTitle() {
            // Strips bold tags, so "My <b>file</b>" becomes "My file".
            return title.replaceAll("<\\/*b>", "");
        }
        public void setExtension(String s) {
            extension = s;
        }
        public void setSize(String s) {
            size = s;
        }
        public void setPart(String s) {
            part = s;
        }
        public void setDate(String s) {
            date = s;
        }
        public void setURL(String s) {
            url = s;
        }
        public void setRating(String s) {
            rating = s;
        }
        public String getURL() {
            return url;
        }
        /**
         * Builds the detail line from labels produced by Utilities.getString with
         * R.color.text_blue. When the locale's country code is FR, a space goes before each colon.
         * Parts appear only when part parses to a number above 1, so "3" adds ", Parts : <b>3</b>"
         * and "1" or unparsable text adds nothing.
         */
        public String getExtra() {
            Locale locale = getResources().getConfiguration().locale;
            String fr;
            if (locale.getCountry().toLowerCase(locale).equals("fr"))
                fr = " ";
            else
                fr = "";
            String s = Utilities.getString(1, R.color.text_blue, context, R.string.ext) + fr + ": <b>" + extension + "</b>";
            if (part != null && !part.equals("")) {
                int nb = 1;
                try {
                    nb = Integer.parseInt(part);
                } catch (Exception e) {
                }
                if (nb > 1)
                    s += ", " + Utilities.getString(1, R.color.text_blue, context, R.string.parts) + fr + ": <b>" + nb + "</b>";
            }
            s += ", " + Utilities.getString(1, R.color.text_blue, context, R.string.size) + fr + ": <b>" + size + "</b>";
            s += ", " + Utilities.getString(1, R.color.text_blue, context, R.string.date) + fr + ": <b>" + date + "</b>";
            return s;
        }

        public void setHost(String s) {
            host = s;
        }
        public String getHost() {
            return host;
        }
        public String getFormatedHost() {
            return "<i>" + host + "</i>";
        }

        /**
         * Empty, null or non-numeric text gives 0.
         */
        public int getRating() {
            int nb = 0;
            if (rating != null && !rating.equals(""))
                try {
                    nb = Integer.parseInt(rating);
                } catch (Exception e) {
                }
            return nb;
        }
    }

    /**
     * Adapter drawing each LinkElement with the filestube_elt row layout.
     */
    private class ResultsAdapter extends ArrayAdapter<LinkElement> {

        public ResultsAdapter(Context context) {
            super(context, R.layout.filestube_elt);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Lets the base adapter supply the row and then fills it; the root of the row layout
            // must be a RelativeLayout.
            RelativeLayout row = (RelativeLayout) super.getView(position, convertView, parent);
            setContent(row, position);
            return row;
        }

        private void setContent(RelativeLayout row, int position) {
            LinkElement currentLinkElement = getItem(position);
            int ids[] = { R.id.title };

            // The tag carries the element that the click and long-click listeners read back.
            row.setId(position);
            row.setTag(currentLinkElement);

            // The title is made non-focusable and non-clickable so that taps go to the row's
            // listeners.
            for (int i = 0; i < ids.length; ++i) {
                row.findViewById(ids[i]).setFocusable(false);
                row.findViewById(ids[i]).setClickable(false);
            }

            ((TextView) row.findViewById(R.id.title)).setCustomText(currentLinkElement.getTitle());

            // Star k is shown as favorite when the rating exceeds k, so a rating of 3 lights star0
            // to star2.
            int rate = currentLinkElement.getRating();
            if (rate > 0)
                ((ImageView) row.findViewById(R.id.star0)).setImageResource(R.drawable.favorite);
            else
                ((ImageView) row.findViewById(R.id.star0)).setImageResource(R.drawable.notfavorite);
            if (rate > 1)
                ((ImageView) row.findViewById(R.id.star1)).setImageResource(R.drawable.favorite);
            else
                ((ImageView) row.findViewById(R.id.star1)).setImageResource(R.drawable.notfavorite);
            if (rate > 2)
                ((ImageView) row.findViewById(R.id.star2)).setImageResource(R.drawable.favorite);
            else
                ((ImageView) row.findViewById(R.id.star2)).setImageResource(R.drawable.notfavorite);
            if (rate > 3)
                ((ImageView) row.findViewById(R.id.star3)).setImageResource(R.drawable.favorite);
            else
                ((ImageView) row.findViewById(R.id.star3)).setImageResource(R.drawable.notfavorite);
            if (rate > 4)
                ((ImageView) row.findViewById(R.id.star4)).setImageResource(R.drawable.favorite);
            else
                ((ImageView) row.findViewById(R.id.star4)).setImageResource(R.drawable.notfavorite);

            ((TextView) row.findViewById(R.id.host)).setCustomText(currentLinkElement.getFormatedHost());
            ((TextView) row.findViewById(R.id.extra)).setCustomText(currentLinkElement.getExtra());
        }

    }

    /**
     * With no controller it shows an error, and with one it uses that controller directly. With
     * several, the preference "prefFilesTubeSite" plus the host stores the index last chosen for
     * that host; a long click or no stored index opens the picker instead. For host "h" with a
     * stored 1, controller 1 is used.
     */
    private void addLink(LinkElement linkElement, boolean longClick) {
        // Stored first, because LinksAdd and onControllerSelected both read this field later.
        this.linkElement = linkElement;
        if (controllers.getCount() < 1) {
            showErrorDialog(R.string.no_controller_configured);
        } else {
            if (controllers.getCount() == 1) {
                showProgressDialog(R.string.loading);
                this.controller = controllers.getController(0);
                LinksAdd linksAdd = new LinksAdd();
                linksAdd.execute();
            } else {
                int nb = preferences.getInt("prefFilesTubeSite" + linkElement.getHost(), -1);
                if (longClick || nb < 0)
                    contextFragmentDialog = showDialog(101, R.string.select_controller, controllers.getSpinnerAdapter(), onControllerSelected);
                else {
                    showProgressDialog(R.string.loading);
                    this.controller = controllers.getController(nb);

                    LinksAdd linksAdd = new LinksAdd();
                    linksAdd.execute();
                }
            }
        }
    }

    /**
     * Copies the form state into the widgets and attaches the listeners. It does nothing when no
     * view exists yet.
     */
    private void initForm(View view) {
        if (view == null)
            view = getView();

        if (view != null) {
            // Null sizes become "", which also keeps the equals checks in Query and Apply working.
            if (sizeFrom == null)
                sizeFrom = "";
            if (sizeTo == null)
                sizeTo = "";
            ((EditText) view.findViewById(R.id.size_from)).setText(sizeFrom);
            ((EditText) view.findViewById(R.id.size_to)).setText(sizeTo);

            ((TextView) view.findViewById(R.id.type)).setCustomText(typeSelected);
            ((TextView) view.findViewById(R.id.type)).setSelected(true);
            view.findViewById(R.id.type).setOnClickListener(onTypeClickListener);

            // An empty selection or missing lists shows the "all sites" label.
            if (sitesSelected == null || sitesSelected.equals("") || sitesNames == null || sitesValues == null)
                ((TextView) view.findViewById(R.id.sites)).setCustomText(R.string.all_sites);
            else {
                String lstNames = "";
                String []sitesTabNames = sitesNames.split(Pattern.quote(","));
                String []sitesTabValues = sitesValues.split(Pattern.quote(","));
                String []sitesTabSelected = sitesSelected.split(Pattern.quote(","));
                // Lists the names of the selected values in sitesValues order, matched by index.
                // With values "a,b,c", names "A,B,C" and selection "c,a", the label is "A, C".
                for (int i = 0 ; i < sitesTabValues.length ; ++i) {
                    for (int j = 0 ; j < sitesTabSelected.length ; ++j)
                        if (sitesTabValues[i].equals(sitesTabSelected[j])) {
                            if (!lstNames.equals(""))
                                lstNames += ", ";
                            lstNames += sitesTabNames[i];
                            break;
                        }
                }
                ((TextView) view.findViewById(R.id.sites)).setCustomText(lstNames);
            }
            ((TextView) view.findViewById(R.id.sites)).setSelected(true);
            view.findViewById(R.id.sites).setOnClickListener(onSitesClickListener);

            // The sort label changes only when sortSelected is found among the values; otherwise
            // the widget keeps its text.
            if (sortNames != null && sortValues != null) {
                String []tabname = sortNames.split(Pattern.quote(","));
                String []tabvalue = sortValues.split(Pattern.quote(","));
                for (int i = 0 ; i < tabvalue.length ; ++i) {
                    if (tabvalue[i].equals(sortSelected)) {
                        ((TextView) view.findViewById(R.id.sort)).setCustomText(tabname[i]);
                        break;
                    }
                }
            }
            view.findViewById(R.id.sort).setOnClickListener(onSortClickListener);
            ((TextView) view.findViewById(R.id.sort)).setSelected(true);
            view.findViewById(R.id.apply).setOnClickListener(onApplyClickListener);
        }
    }

    /**
     * With no stored site names there is no cache, so a Query is started under a progress dialog
     * to fetch patterns and lists. Otherwise the lists and patterns come from the file. The form
     * choices always come from preferences.
     */
    private void initFormValues() {
        Properties properties = initProperties();
        if (properties.getProperty(SITES_NAMES) == null) {
            showProgressDialog(R.string.loading);
            Query query = new Query();
            query.execute();
        } else {
            sitesNames = properties.getProperty(SITES_NAMES);
            sitesValues = properties.getProperty(SITES_VALUES);
            sitesPatterns = properties.getProperty(SITES_PATTERNS);

            sortNames = properties.getProperty(SORT_NAMES);
            sortValues = properties.getProperty(SORT_VALUES);
            sortPatterns = properties.getProperty(SORT_PATTERNS);

            typesValues = properties.getProperty(TYPES_VALUES);
            typesPatterns = properties.getProperty(TYPES_PATTERNS);
            pagePatterns = properties.getProperty(PAGE_PATTERNS);
            resultsPatterns = properties.getProperty(RESULTS_PATTERNS);
            linksPatterns = properties.getProperty(LINKS_PATTERNS);
        }

        Preferences preferences = new Preferences(context);
        sitesSelected = preferences.getString("prefFilesTubeSites", "");
        sizeFrom = preferences.getString("prefFilesTubesSizeFrom", "");
        sizeTo = preferences.getString("prefFilesTubesSizeTo", "");
        sortSelected = preferences.getString("prefFilesTubeSort", "");
        // The type defaults to "All", while the other choices default to empty, meaning no filter.
        typeSelected = preferences.getString("prefFilesTubeType", "All");
    }

    /**
     * Wires the show/hide toggle of the form panel.
     */
    private void initHeader(View view) {
        if (view == null)
            view = getView();
        if (view != null) {
            view.findViewById(R.id.show_hide).setOnClickListener(onShowHideClickListener);
        }
    }

    /**
     * Reads "filestube.props" from the app's files directory. A missing or unreadable file gives
     * empty properties, whose null SITES_NAMES makes initFormValues start a Query.
     */
    private Properties initProperties() {
        Properties properties = new Properties();
        try {
            File file = new File(context.getFilesDir(), "filestube.props");
            if (file.exists()) {
                BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
                properties.load(stream);
                stream.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return properties;
    }

    /**
     * GET with a 3 second connect timeout and a 5 second read timeout. The body's lines are joined
     * with "\n". Returns null on an IOException or an empty body.
     */
    private String serverGet(String url) {
        String result = null;
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        try {
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            BufferedReader reader = new BufferedReader( new InputStreamReader(httpResponse.getEntity().getContent()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (result == null)
                    result = line;
                else
                    result += "\n" + line;
            }
        } catch (IOException e) {
            Log.e("Fail getting URL '" + url + "' from server.", e);
        }
        return result;
    }

    /**
     * Replaces the whole file with the given properties; write errors are ignored.
     */
    private void saveProperties(Properties properties) {
        try {
            File file = new File(context.getFilesDir(), "filestube.props");
            file.createNewFile();
            if (file.canWrite()) {
                FileOutputStream pos = new FileOutputStream(file);
                properties.store(pos, "No Comment");
                pos.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Opens or closes the form panel. Opening refreshes the form through initForm, and closing
     * deselects the type, sites and sort labels.
     */
    private void toggleHeader(View view) {
        if (view == null)
            view = getView();
        if (view != null) {
            ScrollView detail = (ScrollView) view.findViewById(R.id.detail);
            if (detail.getVisibility() == View.GONE) {
                ((TextView) view.findViewById(R.id.show_hide)).setCustomText(R.string.hide);
                detail.setVisibility(View.VISIBLE);
                initForm(view);
            } else {
                ((TextView) view.findViewById(R.id.show_hide)).setCustomText(R.string.show);
                ((TextView) view.findViewById(R.id.type)).setSelected(false);
                ((TextView) view.findViewById(R.id.sites)).setSelected(false);
                ((TextView) view.findViewById(R.id.sort)).setSelected(false);

                detail.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only after a search has been applied, for example when the view is recreated.
     */
    private void updateSearch(View view) {
        if (view == null)
            view = getView();
        if (view != null && search != null) {
            ((TextView) view.findViewById(R.id.search_value)).setCustomText(search);
            ((TextView) view.findViewById(R.id.search_value)).setSelected(true);
            ((EditText) view.findViewById(R.id.search)).setText(search);
        }
    }

    /**
     * Saves changed choices, reads the new search text, closes the form panel and starts a search
     * from page 1.
     */
    private View.OnClickListener onApplyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String newSizeFrom = ((EditText) getView().findViewById(R.id.size_from)).getText().toString();
            String newSizeTo = ((EditText) getView().findViewById(R.id.size_to)).getText().toString();

            // Editing the size boxes counts as a change just like picking from a dialog.
            if (!newSizeTo.equals(sizeTo) || !newSizeFrom.equals(sizeFrom)) {
                sizeFrom = newSizeFrom;
                sizeTo = newSizeTo;
                preferencesUpdate = true;
            }

            // All five choices are written together. The flag is not cleared here, so once it is
            // set every later Apply writes them again.
            if (preferencesUpdate) {
                Preferences preferences = new Preferences(context);
                preferences.setString("prefFilesTubeSites", sitesSelected);
                preferences.setString("prefFilesTubesSizeFrom", sizeFrom);
                preferences.setString("prefFilesTubesSizeTo", sizeTo);
                preferences.setString("prefFilesTubeSort", sortSelected);
                preferences.setString("prefFilesTubeType", typeSelected);
            }

            search = ((EditText) getView().findViewById(R.id.search)).getText().toString();
            ((TextView) getView().findViewById(R.id.search_value)).setCustomText(search);
            ((TextView) getView().findViewById(R.id.search_value)).setSelected(true);

            // Toggles the form panel, closing it when it is open.
            toggleHeader(getView());
            showProgressDialog(R.string.loading);
            // Back to page 1, so the Query replaces the list.
            page = 1;
            Query query = new Query();
            query.execute();
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the element that setContent attached to the row.
            LinkElement linkElement = (LinkElement) v.getTag();
            addLink(linkElement, false);
        }
    };

    /**
     * The clicked index is used as the controller index. It is saved for this result's host so
     * that later plain taps skip the picker.
     */
    private DialogInterface.OnClickListener onControllerSelected = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            contextFragmentDialog.dismiss();
            showProgressDialog(R.string.loading);
            FilesTubeFragment.this.controller = controllers.getController(id);
            preferences.setInt("prefFilesTubeSite" + linkElement.getHost(), id);
            LinksAdd linksAdd = new LinksAdd();
            linksAdd.execute();
        }
     };

    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            LinkElement linkElement = (LinkElement) v.getTag();
            addLink(linkElement, true);
            return true;
        }
    };

    /**
     * Loads the page already advanced by parseNextPage into the list. The flag is cleared first so
     * further end events start nothing until parseNextPage sets it again.
     */
    private ArrayAdapter.OnReachEnds onReachEnds = new ArrayAdapter.OnReachEnds() {
        @Override
        public void onReachEnds() {
            if (hasNextPage) {
                getView().findViewById(R.id.status).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.status)).setCustomText(R.string.loading_next_results);
                hasNextPage = false;
                Query query = new Query();
                query.execute();
            }
        }
    };

    private View.OnClickListener onShowHideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleHeader(null);
        }
    };

    /**
     * Offers a choice between all sites and a custom selection.
     */
    private View.OnClickListener onSitesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String items[] = { Utilities.getString(context, R.string.all_sites), Utilities.getString(context, R.string.select) + "..."};
            showDialog(113, R.string.change_file_sites, items, -1L, onSitesSelectedClickListener, null, null);
        }
    };

    /**
     * Bit i of the dialog's mask selects the i-th entry of sitesValues. A mask of 5 (binary 101)
     * with values "a,b,c" selects "a,c".
     */
    private DialogInterface.OnClickListener onSitesCustomSelectedClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface w, int id) {
            long itemChecked = contextFragmentDialog.getMultiChoiceValue();
            String lstValues = "";
            String []sitesTabValues = sitesValues.split(Pattern.quote(","));
            for (int i = 0 ; i < sitesTabValues.length ; ++i) {
                if ((itemChecked & (1L << i)) != 0) {
                    if (!lstValues.equals(""))
                        lstValues += ",";
                    lstValues += sitesTabValues[i];
                }
            }
            sitesSelected = lstValues;
            preferencesUpdate = true;
            initForm(null);
        }
    };

    /**
     * Item 0 clears the selection. Any other item opens a multi-choice list pre-checked from the
     * current selection, but only once the site lists are loaded.
     */
    private DialogInterface.OnClickListener onSitesSelectedClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface w, int id) {
            if (id == 0) {
                sitesSelected = "";
                preferencesUpdate = true;
                initForm(null);
            } else if (sitesValues != null && sitesNames != null) {
                String []tab = sitesValues.split(Pattern.quote(","));
                String []tab2 = sitesSelected.split(Pattern.quote(","));
                // Bit i is set when the i-th site is currently selected
                long itemChecked = 0;
                // With values "a,b,c" and selection "b", the mask becomes 2.
                for (int i = 0 ; i < tab.length ; ++i) {
                    for (int j = 0 ; j < tab2.length ; ++j) {
                        if (tab[i].equals(tab2[j])) {
                            itemChecked += (1L << i);
                            break;
                        }
                    }
                }
                contextFragmentDialog = showDialog(115, R.string.change_file_sites, sitesNames.split(Pattern.quote(",")), itemChecked, null, onSitesCustomSelectedClickListener, null);
            }
        }
    };

    private View.OnClickListener onSortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog opens only after the sort lists are loaded.
            if (sortNames != null && sortValues != null)
                showDialog(113, R.string.change_file_sort, sortNames.split(Pattern.quote(",")), -1L, onSortSelectedClickListener, null, null);
        }
    };

    private DialogInterface.OnClickListener onSortSelectedClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface w, int id) {
            // The -1 limit keeps a trailing empty value, so item id still maps to its value;
            // picking an empty value clears the sort.
            String []tab = sortValues.split(Pattern.quote(","), -1);
            sortSelected = tab[id];
            preferencesUpdate = true;
            initForm(null);
        }
    };

    private View.OnClickListener onTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The type dialog lists the values themselves.
            if (typesValues != null)
                showDialog(113, R.string.change_file_type, typesValues.split(Pattern.quote(",")), -1L, onTypeSelectedClickListener, null, null);
        }
    };

    private DialogInterface.OnClickListener onTypeSelectedClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface w, int id) {
            // The picked index maps directly into the comma-split values.
            String []tab = typesValues.split(Pattern.quote(","));
            typeSelected = tab[id];
            preferencesUpdate = true;
            initForm(null);
        }
    };

}
