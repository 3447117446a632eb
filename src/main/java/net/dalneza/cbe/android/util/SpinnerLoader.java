/*
 * Fills a Spinner with display texts and keeps a parallel list of keys, so the selection can be
 * read or set by key or by text. Each showData call clears both lists and refills them from an
 * ordered map, from a SQL query's first two columns, or from both with map entries first. It then
 * wraps the text list in a new ArrayAdapter and attaches the optional listener. Index i in _lsKey
 * and _lsText matches spinner position i, which getSelectedKey and the setPosition methods rely
 * on.
 */
package net.dalneza.cbe.android.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.manager.db.DbManager;

public class SpinnerLoader {
    private Spinner _spinner;
    private Context _context;
    private ArrayAdapter<String> _adapter;
    private AdapterView.OnItemSelectedListener _listener;
    /**
     * Display texts; entry i is shown at spinner position i and its key is _lsKey entry i.
     */
    private List<String> _lsText = new ArrayList<>();
    private List<String> _lsKey = new ArrayList<>();

    public SpinnerLoader(Context context, Spinner spinner, AdapterView.OnItemSelectedListener listener) {
        this._context = context;
        this._spinner = spinner;
        this._listener = listener;
    }

    /**
     * Returns the display text of the selected item and requires one to be selected, since
     * getSelectedItem is null on an empty spinner.
     */
    public String getSelectedValue() {
        return this._spinner.getSelectedItem().toString();
    }

    public void setPosition(int position) {
        this._spinner.setSelection(position);
    }

    /**
     * Linear search that stops at the first match, so with duplicate keys the earliest one is
     * selected; an unknown key leaves the selection unchanged.
     */
    public void setPositionByKey(String key) {
        boolean found = false;
        int index = -1;

        for(int i = 0; !found && i < this._lsKey.size(); ++i) {
            if (this._lsKey.get(i).equals(key)) {
                found = true;
                index = i;
            }
        }

        if (index != -1) {
            this._spinner.setSelection(index);
        }

    }

    public void setPositionByText(String text) {
        boolean found = false;
        int index = -1;

        // The bound uses the key list's size, which equals the text list's because loadData adds
        // to both together.
        for(int i = 0; !found && i < this._lsKey.size(); ++i) {
            if (this._lsText.get(i).equals(text)) {
                found = true;
                index = i;
            }
        }

        if (index != -1) {
            this._spinner.setSelection(index);
        }

    }

    /**
     * Requires a selection: with none, the position is -1 and get throws.
     */
    public String getSelectedKey() {
        int selIndex = this._spinner.getSelectedItemPosition();
        return this._lsKey.get(selIndex);
    }

    public int count() {
        return this._lsKey.size();
    }

    public void showData(String sql) {
        this.loadData(null, sql);
        this._adapter = new ArrayAdapter<>(this._context, R.layout.spinner_style, this._lsText);
        this._adapter.setDropDownViewResource(R.layout.spinner_item_style);
        if (this._listener != null) {
            this._spinner.setOnItemSelectedListener(this._listener);
        }

        this._spinner.setAdapter(this._adapter);
    }
    /**
     * Removes only the adapter; the key and text lists keep their entries, so count() reports the
     * old number until the next showData.
     */
    public void clear() {
        this._spinner.setAdapter(null);
    }

    public void showData(LinkedHashMap<String, String> kvPair) {
        this.loadData(kvPair, null);
        this._adapter = new ArrayAdapter<>(this._context, R.layout.spinner_style, this._lsText);
        this._adapter.setDropDownViewResource(R.layout.spinner_item_style);
        if (this._listener != null) {
            this._spinner.setOnItemSelectedListener(this._listener);
        }

        this._spinner.setAdapter(this._adapter);
    }

    /**
     * Only this overload explicitly selects position 0 after loading, and only when the list is
     * non-empty.
     */
    public void showData(LinkedHashMap<String, String> kvPair, String sql) {
        this.loadData(kvPair, sql);
        this._adapter = new ArrayAdapter<>(this._context, R.layout.spinner_style, this._lsText);
        this._adapter.setDropDownViewResource(R.layout.spinner_item_style);
        if (this._listener != null) {
            this._spinner.setOnItemSelectedListener(this._listener);
        }

        this._spinner.setAdapter(this._adapter);
        if (this._lsKey.size() != 0) {
            this._spinner.setSelection(0);
        }

    }

    /**
     * Clearing first makes repeated loads replace the data rather than append to it. Map entries
     * are added in insertion order, then query rows, where column 0 is the key and column 1 the
     * text, so the query must return at least two columns.
     */
    private void loadData(LinkedHashMap<String, String> kvPair, String sql) {
        this._lsKey.clear();
        this._lsText.clear();
        if (kvPair != null) {
            for (Map.Entry<String, String> entry : kvPair.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                this._lsKey.add(key);
                this._lsText.add(value);
            }
        }

        if (sql != null) {
            Cursor result = DbManager.getConnection().rawQuery(sql, null);

            // moveToFirst is false for an empty result, so nothing is added and the cursor is
            // still closed.
            if (result.moveToFirst()) {
                do {
                    String key = result.getString(0);
                    String value = result.getString(1);
                    this._lsKey.add(key);
                    this._lsText.add(value);
                } while (result.moveToNext());
            }
            result.close();
        }

    }

    private void Log(String functionName, String message) {
        String tag = "#CBE_SpinnerLoader_" + functionName;
        Log.d(tag, message);
    }
}
