/*
 * Shows the time zones listed in the timeZone.csv asset and returns the one the user taps.
 * onCreate calls initTimeZone, whose getTimeZoneCSV reads the file twice: getConut sizes three
 * parallel arrays and getCSVdata fills them. The list is then bound and scrolled to the entry
 * matching the passed name, or the passed GMT offset when no name was given. Tapping an entry
 * returns its display text, name and offset in minutes; OK returns a result with no extras and
 * Cancel returns canceled.
 */
package jp.co.brivetor.smacame;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ManageTimeZoneActivity extends AppCompatActivity {

	private static final String TAG = "SmaCame";
	private Button btnOK;
	private Button btnCancel;
	private ListView lstTimeZone;

	/**
	 * Overwritten with the bytes of the name part each time an offset is parsed.
	 */
	private byte szTimeZoneString[] = null;

	/**
	 * Filled index by index together with the next two arrays: display text, name and offset in
	 * minutes for the same CSV line.
	 */
	private String timeZoneList[] = null;
	private String timeZoneNameList[] = null;
	private int nGMTDiffList[] = null;

	private int mGMTDiff;
	private String mTimeZoneName;

	private int mtotalMinute = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.manage_time_zone);

		Bundle bundle = this.getIntent().getExtras();
		// GMTDiff is 0 when absent; a null TimeZoneName makes initTimeZone match by offset instead
		// of by name.
		mGMTDiff = bundle.getInt("GMTDiff");
		mTimeZoneName = bundle.getString("TimeZoneName");

		btnOK = findViewById(R.id.btnOK);
		btnCancel = findViewById(R.id.btnCancel);
		lstTimeZone = findViewById(R.id.lstTimeZone);

		initTimeZone();

		btnOK.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				ManageTimeZoneActivity.this.finish();
			}
		});

		btnCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				ManageTimeZoneActivity.this.finish();
			}
		});

	}

	private void initTimeZone() {
		int selection = 0;
		getTimeZoneCSV();

		for (int nCount = 0; nCount < timeZoneNameList.length; nCount++) {
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				timeZoneList);
		lstTimeZone.setAdapter(adapter);
		lstTimeZone.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("TimeZone", timeZoneList[position]);
				intent.putExtra("TimeZoneName", timeZoneNameList[position]);
				intent.putExtra("GMTDiff", nGMTDiffList[position]);
				setResult(RESULT_OK, intent);
				ManageTimeZoneActivity.this.finish();
			}

		});

		// Only the first match is selected; with no match the list stays at its first entry.
		if (mTimeZoneName == null) {
			for (int nCount = 0; nCount < nGMTDiffList.length; nCount++) {
				if (mGMTDiff == nGMTDiffList[nCount]) {
					selection = nCount;
					lstTimeZone.setSelection(selection);
					break;
				}
			}
		} else {
			for (int nCount = 0; nCount < timeZoneNameList.length; nCount++) {
				if (mTimeZoneName.equals(timeZoneNameList[nCount])) {
					selection = nCount;
					lstTimeZone.setSelection(selection);
					break;
				}
			}
		}
	}

	/**
	 * Both passes must skip the same lines, or getCSVdata would write past the arrays or leave
	 * trailing entries null.
	 */
	private void getTimeZoneCSV() {
		String[] LoacTimeFileName = { "timeZone.csv" };
		int[] count = { 0, 0, 0, 0, 0, 0 };
		count[1] = getConut(LoacTimeFileName[0], count[0]);
		timeZoneList = new String[count[1]];
		timeZoneNameList = new String[count[1]];
		nGMTDiffList = new int[count[1]];
		getCSVdata(LoacTimeFileName[0], count[0]);
	}

	private class TimeZoneListAdapter extends BaseAdapter {
		public TimeZoneListAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}
	}

	/**
	 * Returns count plus the number of lines whose third comma-separated field is not "--". Each
	 * line needs at least three fields, or str[2] is out of range and the exception escapes; a
	 * failed open returns count unchanged, leaving the arrays empty.
	 */
	private int getConut(String fname, int count) {
		InputStream in = null;
		BufferedReader br = null;
		int nCount = count;
		try {
			in = getResources().getAssets().open(fname);
			br = new BufferedReader(new InputStreamReader(in));
			String st;
			// Read errors end the count quietly; only a failed open is logged
			try {
				while ((st = br.readLine()) != null) {
					String str[] = st.split(",");
					if (!str[2].equals("--")) {
						nCount++;
					}
				}
			} catch (IOException e) {
			}
		} catch (IOException e) {
			Log.e(TAG, "getConut error", e);
		} finally {
			try {
				if (in != null)
					in.close();
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}
		return nCount;
	}

	/**
	 * Fills the arrays from index nCount with the same filter as getConut; the display text joins
	 * fields 1 and 2 with a newline, which getTimeZonetDate2 splits apart again.
	 */
	private void getCSVdata(String fname, int nCount) {
		InputStream in = null;
		BufferedReader br = null;
		try {
			in = getResources().getAssets().open(fname);
			br = new BufferedReader(new InputStreamReader(in));
			String st;
			// Read errors end the parsing quietly; only a failed open is logged
			try {
				while ((st = br.readLine()) != null) {
					String str[] = st.split(",");
					if (!str[2].equals("--")) {
						timeZoneList[nCount] = str[1] + "\n" + str[2];
						timeZoneNameList[nCount] = str[1];
						nGMTDiffList[nCount] = getTimeZonetDate2(timeZoneList[nCount]);
						Debug.d(TAG, "No." + nCount + "List=" + timeZoneList[nCount] + ", Name="
								+ timeZoneNameList[nCount] + "nGMTDiff" + nGMTDiffList[nCount]);
						nCount++;
					}
				}
			} catch (IOException e) {
			}
		} catch (IOException e) {
			Log.e(TAG, "getCSVdata error", e);
		} finally {
			try {
				if (in != null)
					in.close();
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Same parse as getTimeZonetDate2, but the minutes are stored in mtotalMinute instead of
	 * returned.
	 */
	private void getTimeZonetDate(String date) {
		String aryTemp[] = date.split("\\n");
		szTimeZoneString = aryTemp[0].getBytes();
		String gmtOffset = aryTemp[1].substring(4);
		if (gmtOffset.indexOf("+") != -1) {
			int firStart = gmtOffset.indexOf("+") + 1;
			int firEnd = gmtOffset.indexOf(":");

			mtotalMinute = Integer.parseInt(gmtOffset.substring(firStart, firEnd)) * 60
					+ Integer.parseInt(gmtOffset.substring(firEnd + 1));

		} else {
			int firStart = gmtOffset.indexOf("-") + 1;
			int firEnd = gmtOffset.indexOf(":");

			mtotalMinute = Integer.parseInt(gmtOffset.substring(firStart, firEnd)) * -60
					- Integer.parseInt(gmtOffset.substring(firEnd + 1));
		}
	}

	/**
	 * Takes the part after the newline, drops its first four characters and reads H:MM around the
	 * sign: "+09:30" gives 9*60+30 = 570, "-05:45" gives -300-45 = -345. A remainder without a
	 * plus sign goes through the minus branch.
	 */
	private int getTimeZonetDate2(String date) {
		int mtotalMin = 0;
		String aryTemp[] = date.split("\\n");
		szTimeZoneString = aryTemp[0].getBytes();
		String gmtOffset = aryTemp[1].substring(4);
		if (gmtOffset.indexOf("+") != -1) {
			int firStart = gmtOffset.indexOf("+") + 1;
			int firEnd = gmtOffset.indexOf(":");

			mtotalMin = Integer.parseInt(gmtOffset.substring(firStart, firEnd)) * 60
					+ Integer.parseInt(gmtOffset.substring(firEnd + 1));

		} else {
			int firStart = gmtOffset.indexOf("-") + 1;
			int firEnd = gmtOffset.indexOf(":");

			mtotalMin = Integer.parseInt(gmtOffset.substring(firStart, firEnd)) * -60
					- Integer.parseInt(gmtOffset.substring(firEnd + 1));
		}
		return mtotalMin;
	}

}
