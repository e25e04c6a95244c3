package jp.co.brivetor.util;

/** The newest firmware of a model on the update server: version ("v1.60"), file URL and its MD5. */
public class NewFirmInfo {
	public String version;
	public String url;
	public String checksum;

	@Override
	public String toString() {
		return "NewFirmInfo [version=" + version + ", url=" + url + "]";
	}
}
