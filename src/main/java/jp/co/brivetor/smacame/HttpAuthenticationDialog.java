package jp.co.brivetor.smacame;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks for the user name and password of a page's HTTP authentication, prefilled with the given pair.
 * OK hands the entered pair to the OkListener; Cancel, Back or a tap outside calls the CancelListener.
 * Exactly one of the two is called.
 */
public class HttpAuthenticationDialog {

	public interface OkListener {
		void onOk(String host, String realm, String username, String password);
	}

	public interface CancelListener {
		void onCancel();
	}

	private final Context mContext;
	private final String mHost;
	private final String mRealm;
	private final String mModel;
	private final String mPreUsername;
	private final String mPrePassword;
	private OkListener mOkListener;
	private CancelListener mCancelListener;

	public HttpAuthenticationDialog(Context context, String host, String realm, String model, String preUsername,
			String prePassword) {
		mContext = context;
		mHost = host;
		mRealm = realm;
		mModel = model;
		mPreUsername = preUsername;
		mPrePassword = prePassword;
	}

	public void setOkListener(OkListener listener) {
		mOkListener = listener;
	}

	public void setCancelListener(CancelListener listener) {
		mCancelListener = listener;
	}

	public void show() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.http_authentication, null);
		final EditText edtUserName = view.findViewById(R.id.edtUserName);
		final EditText edtPassword = view.findViewById(R.id.edtPassword);
		edtUserName.setText(mPreUsername);
		edtPassword.setText(mPrePassword);

		new AlertDialog.Builder(mContext)
				.setTitle(mContext.getString(R.string.txtHttpAuthentication, mModel != null ? mModel : mHost))
				.setMessage(mRealm)
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mOkListener != null) {
							mOkListener.onOk(mHost, mRealm, edtUserName.getText().toString(),
									edtPassword.getText().toString());
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (mCancelListener != null) {
							mCancelListener.onCancel();
						}
					}
				})
				.show();
	}
}
