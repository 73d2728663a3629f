package Velleza;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Manages persistent data of sites, their links and the system settings.
 */
public class SiteDataManager {

	// reference to the midlet
	private Velleza_2 midlet;

	public static final String ANY_SITE_KEY = "*";

	// record store names
	public static final String FAVOURITES_STORE = "FAVOURITES";
	public static final String SITES_STORE = "SITES";
	public static final String SYSTEM_STORE = "SYSTEM";

	// system settings keys
	public static final String APP_SN_KEY = "APP-SN";
	public static final String APP_INSTALL_DATE_KEY = "APP-INSTALL-DATE";
	public static final String APP_USE_COUNT_KEY = "APP-USE-COUNT";
	public static final String APP_LANG_KEY = "APP-LANG";
	public static final String HTTP_AUTHORIZE_KEY = "HTTP-AUTHORIZE";
	public static final String PROXY_URL_KEY = "PROXY-URL";
	public static final String PROXY_PARAM_URL_KEY = "PROXY-PARAM-URL";
	public static final String PROXY_PARAM_X_KEY = "PROXY-PARAM-X";
	public static final String PROXY_PARAM_Y_KEY = "PROXY-PARAM-Y";
	public static final String PROXY_PARAM_SN_KEY = "PROXY-PARAM-SN";
	public static final String PROXY_PARAM_VER_KEY = "PROXY-PARAM-VER";
	public static final String PROXY_PARAM_INFO_KEY = "PROXY-PARAM-INFO";
	public static final String UPDATE_URL_KEY = "UPDATE-URL";
	public static final String UPDATE_PARAM_SN_KEY = "UPDATE-PARAM-SN";
	public static final String UPDATE_PARAM_VER_KEY = "UPDATE-PARAM-VER";
	public static final String UPDATE_PARAM_INST_KEY = "UPDATE-PARAM-INST";
	public static final String UPDATE_PARAM_UCNT_KEY = "UPDATE-PARAM-UCNT";
	public static final String UPDATE_PARAM_INFO_KEY = "UPDATE-PARAM-INFO";
	public static final String INFO_CONTENT_KEY = "INFO-CONTENT";

	// tags for site messages
	public static final String MESSAGE_TAG = "MESSAGE";
	public static final String SYSTEM_TAG = "SYSTEM";
	public static final String SITE_TAG = "SITE";
	public static final String SITELINKS_FOR_TAG = "SITELINKSFOR";
	public static final String SITELINK_TAG = "SITELINK";

	// system settings store
	protected SettingsStore settings = null;

	// store of site records
	protected SiteStore sites = null;

	// current key-value store
	protected KeyValueStore currentStore = null;

	// current fetched data
	protected String[] siteIds; // site ids in sites store
	protected int currentIndex = -1; // index in siteIds

	protected String currentSiteId; // these data fields below will be set when
									// selecting a site id
	protected String currentStoreName;
	protected String currentExpiry;
	protected String currentUrlPrefix;
	protected String currentProxyFlag;
	protected String currentInfo;
	protected String[] linkNames;
	protected String[] linkUrls;

	/**
	 * Initialises member resources for use throughout the app lifetime.
	 * 
	 * Also forces the default site entry (favourites store) here.
	 */
	public SiteDataManager(Velleza_2 midlet) {
		// reset
		this.midlet = midlet;

		// load system settings from RMS
		settings = new SettingsStore();

		// if there was no data in RMS, initialize
		if (settings.getValue(SiteDataManager.APP_SN_KEY) == "") {
			// check the provisioning from app.
			String appSn = midlet.getAppProperty("Velleza-SN");
			// Without the Velleza-SN application property no serial is stored, and getValue keeps
			// returning "" for it.
			if (appSn != null)
				settings.putSetting(SiteDataManager.APP_SN_KEY, appSn);

			// Install time in milliseconds since the epoch, kept as a decimal string like every
			// setting.
			settings.putSetting(SiteDataManager.APP_INSTALL_DATE_KEY, String
					.valueOf(System.currentTimeMillis()));

			settings
					.putSetting(SiteDataManager.APP_USE_COUNT_KEY, String
							.valueOf(0));

			settings.putSetting(SiteDataManager.HTTP_AUTHORIZE_KEY,
					"d2F5c3BvdHJvbGxvdXR1c2VyOndheXNwb3Ryb2xsb3V0c2VjcmV0=");

			settings.putSetting(SiteDataManager.PROXY_URL_KEY,
					"http://rollout.example:80/wsgetimage.php");

			settings.putSetting(SiteDataManager.PROXY_PARAM_URL_KEY, "url");

			settings.putSetting(SiteDataManager.PROXY_PARAM_X_KEY, "x");

			settings.putSetting(SiteDataManager.PROXY_PARAM_Y_KEY, "y");

			settings.putSetting(SiteDataManager.PROXY_PARAM_SN_KEY, "sn");

			settings.putSetting(SiteDataManager.PROXY_PARAM_VER_KEY, "ver");

			settings.putSetting(SiteDataManager.PROXY_PARAM_INFO_KEY, "info");

			settings.putSetting(SiteDataManager.UPDATE_URL_KEY,
					"http://rollout.example:80/wsgetdata.php");

			settings.putSetting(SiteDataManager.UPDATE_PARAM_SN_KEY, "sn");

			settings.putSetting(SiteDataManager.UPDATE_PARAM_VER_KEY, "ver");

			settings.putSetting(SiteDataManager.UPDATE_PARAM_INST_KEY, "inst");

			settings.putSetting(SiteDataManager.UPDATE_PARAM_UCNT_KEY, "ucnt");

			settings.putSetting(SiteDataManager.UPDATE_PARAM_INFO_KEY, "info");

			// Comma-separated names of standard MIDP system properties.
			settings.putSetting(SiteDataManager.INFO_CONTENT_KEY,
					"microedition.platform,microedition.locale,"
							+ "microedition.profiles,microedition.configuration");
		}

		// load site index
		loadSiteIndex();

		// if the site index is null, apparently this is first launch
		if (siteIds == null) {
			// the store of links for any site, which never expires
			sites.addSite(ANY_SITE_KEY, FAVOURITES_STORE, "0", "", "1", "");

			// create the favourites record store
			currentStore = new KeyValueStore(FAVOURITES_STORE);

			// close right away
			currentStore.close();
			// Opening with the create flag and closing again leaves an empty FAVOURITES record
			// store in place; currentStore is reset so later code does not treat it as open.
			currentStore = null;

			// Reload so that siteIds now holds "*".
			loadSiteIndex();
		}
	}

	/**
	 * Method responsible for interpreting one record's worth of data.
	 * 
	 * @return true if record parsed ok, false if its format or data was
	 *         unacceptable
	 */
	private boolean applyRecord(String[] record) {
		// system messages
		if (record[0].compareTo(SYSTEM_TAG) == 0) {
			// SYSTEM|MESSAGE|lang|text|more lines...: the message is kept only when the APP-LANG
			// setting starts with lang, so "en" matches "en-GB" and an empty lang matches any
			// setting. It is stored under the key MESSAGE.
			if (record[1].compareTo(MESSAGE_TAG) == 0) {
				// only apply the right language onwards
				if (settings.getValue(APP_LANG_KEY).startsWith(record[2])) {
					String message = record[3];
					// linebreaks in copy of the message body
					int i = 4;
					// Fields after the text become further lines, up to the first empty field.
					while (i < record.length && record[i].compareTo("") != 0) {
						message = message + "\n" + record[i];
						i++;
					}
					settings.putSetting(record[1], message);
				} else
					return true; // stop here, but leave no error
			} else {
				// SYSTEM|key|value stores the value under that setting key.
				settings.putSetting(record[1], record[2]);
			}
		}
		// site lines
		else if (record[0].compareTo(SITE_TAG) == 0) {
			// will overwrite a site with same text id
			sites.deleteSite(record[1]);
			// fields after the info field are joined into the info field
			String info = record[6];
			// Layout is SITE|id|store|expiry|prefix|proxyFlag|info|more info...; record[6] is ""
			// when the line stops earlier.
			int i = 7;
			while (i < record.length && record[i].compareTo("") != 0) {
				info = info + "\n" + record[i];
				i++;
			}
			// The deleteSite call above also deletes the old record's link store, so a SITE line
			// for "*" would remove the favourites store as well.
			sites.addSite(record[1], record[2], record[3], record[4], record[5],
					info);
		}
		// sitelinksfor lines
		else if (record[0].compareTo(SITELINKS_FOR_TAG) == 0) {
			// close previous store
			if (currentStore != null) {
				currentStore.close();
			}
			// Later SITELINK lines go into this store until the next SITELINKSFOR line; the store
			// is created if missing. A SITELINK line before any SITELINKSFOR line in the same
			// response finds currentStore null.
			currentStore = new KeyValueStore(record[1]);

			if (currentStore == null) {
				return false;
			}

		}
		// sitelink lines
		else if (record[0].compareTo(SITELINK_TAG) == 0) {
			// add to current store
			currentStore.addEntry(record[1], record[2]);
		}
		// if something else comes in, we consider it malformed
		else {
			// An unknown tag makes processResponse return false; records already applied stay
			// stored.
			return false;
		}
		// all ok
		return true;
	}

	/**
	 * Parses the contents of the UpdateCheck HTTP GET response message and
	 * updates RMS records with the new data.
	 * 
	 * Does this by storing several fields of data and when a complete record is
	 * detected, calling the method applyRecord with it as input.
	 * 
	 * @param readData
	 *            the content read from response stream, '|' is understood as
	 *            field delimiter, records delimited by \n or \r or string end
	 * 
	 * @return true if everything is stored ok, false if format is non-
	 *         compliant
	 */
	public boolean processResponse(byte[] readData) {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		int length = readData.length;
		int fieldNum = 0;
		// A record may hold at most 10 fields; more '|' separators than that overrun this array.
		String[] fields = new String[10]; // assumes not more than 10 fields per
		// record
		for (int i = 0; i < fields.length; i++) {
			// Unused fields stay "", so a short record reads "" for its missing trailing fields,
			// and the join loops in applyRecord stop at the first empty field.
			fields[i] = "";
		}

		// close a store left open, as clearing cannot delete an open store
		if (currentStore != null) {
			currentStore.close();
		}
		currentStore = null;

		// clear the old list of sites before storing the incoming ones
		sites.clearSites();

		// read into the byte array one by one, breaking into fields
		int n = 0;
		// By this point every site except "*" has been removed together with its link store, so
		// only the sites in this response remain afterwards; favourites survive because the "*"
		// entry and its store are kept.
		while (n < length) {
			if (readData[n] == '|') {
				n++;
				// '|' ends a field; the last field of a line is taken at the line break. Example:
				// "SITE|a|S1|0|p|1|x\n" yields the seven fields SITE, a, S1, 0, p, 1, x.
				fields[fieldNum++] = buff.toString(); // fieldNum post-
				// increment
				buff.reset();
				continue;
			} else if (readData[n] == '\n' || readData[n] == '\r') {
				// A whole run of \r and \n ends a single record, so \r\n line ends and blank lines
				// never produce empty records.
				while (n < length && (readData[n] == '\n' || readData[n] == '\r')) {
					n++;
				}
				fields[fieldNum++] = buff.toString(); // fieldNum post-
				// increment
				buff.reset();
				if (!applyRecord(fields)) {
					return false;
				}
				// record applied, clear for next
				fieldNum = 0;
				// Reset to "" so values from this record cannot leak into a shorter next record.
				for (int i = 0; i < fields.length; i++) {
					fields[i] = "";
				}
			} else { // other characters, fill the buffer
				buff.write(readData[n]);
				n++;
			}
		}
		// catch last record
		if (buff.size() > 0) {
			// A final record without a trailing line break is applied only when its last field is
			// non-empty, and its applyRecord result is ignored.
			fields[fieldNum++] = buff.toString(); // fieldNum post-
			// increment
			buff.reset();
			applyRecord(fields);
		}
		// close current store if having left some open
		if (currentStore != null) {
			currentStore.close();
		}
		currentStore = null;

		// recheck the site index now that there is newly put in data
		loadSiteIndex();

		// if the favourites site is selected, remove favourites whose site
		// store no longer has a site record
		if (currentIndex == 0) {
			// linkNames and linkUrls are non-null here because loadSite(0) succeeded. Site ids are
			// enumerated in ascending String.compareTo order, so index 0 is the "*" site unless
			// some id sorts before "*". For that site each link url holds the store name the
			// favourite was added from (see addFavourite), so a favourite whose store no longer
			// belongs to any site record is dropped.
			for (int i = 0; i < linkNames.length; i++) {
				String storeName = linkUrls[i];
				if (sites.findSiteByName(storeName) == null) {
					removeFavourite(linkNames[i]);
				}
			}
		}

		// all good
		return true;
	}

	/**
	 * Prepares local data based on the records already in persistent storage.
	 * 
	 * Iterates the record store of sites. Gets site ids from there and selects
	 * the first site.
	 */
	public boolean loadSiteIndex() {
		// open the site index
		if (sites == null) {
			// The SITES store is opened once and never closed by this class.
			sites = new SiteStore();
		}

		// get the site ids
		if ((siteIds = sites.getSiteIds()) == null) {
			// Null means the store is empty or could not be read; siteIds then stays null, which
			// the constructor reads as first launch.
			return false;
		}

		// clear selection
		clearCurrentSite();

		// load first site data
		if (siteIds.length > 0) {
			// The selection was cleared just above, so currentIndex is -1 here; without that,
			// loadSite(0) would treat index 0 as already loaded and keep the links of whichever
			// site sat at index 0 before the store changed.
			if (!loadSite(0)) {
				return false;
			}
		}

		// all good...
		return true;
	}

	/**
	 * Find the cached site that matches a particular site id
	 */
	public boolean selectSite(String siteId) {
		// Exact id match against the ids cached by loadSiteIndex; false when the id is absent or
		// the site fails to load.
		for (int i = 0; i < siteIds.length; i++) {
			if (siteId.compareTo(siteIds[i]) == 0) {
				return loadSite(i);
			}
		}
		// if got here, did not find...
		return false;
	}

	/**
	 * Loads site link data from RMS for given site index
	 */
	public boolean loadSite(int index) {
		// currentIndex caches the last successful load, so asking for the same index again returns
		// without reading RMS; callers that need a fresh read must set it back to -1 first, as
		// loadSiteIndex does through clearCurrentSite.
		if (index == currentIndex) {
			// already loaded
			return true;
		}

		// get site id based on id array:
		currentSiteId = siteIds[index];
		String[] siteData = null;

		// find site data:
		if ((siteData = sites.findSite(currentSiteId)) == null) {
			// site data not found with the site id...
			clearCurrentSite();
			// failure...
			return false;
		}

		// site overview data separated in the fields...
		currentSiteId = siteData[0];
		currentStoreName = siteData[1];
		// Expiry is a decimal millisecond timestamp compared with System.currentTimeMillis(); "0"
		// is always in the past, which is why the "*" site, stored with expiry "0", is exempted
		// below. A non-numeric expiry makes Long.parseLong throw NumberFormatException.
		currentExpiry = siteData[2];
		currentUrlPrefix = siteData[3];
		currentProxyFlag = siteData[4];
		currentInfo = siteData[5];

		// check the site_id here - if it's the default site, it will not expire
		if (currentSiteId.compareTo(ANY_SITE_KEY) != 0) {
			// check the expiry against current time
			if (Long.parseLong(currentExpiry) < System.currentTimeMillis()) {
				clearCurrentSite();
				// failure...
				return false;
			}
		}

		// open store related to index file entry:
		if (currentStore != null) {
			currentStore.close();
		}
		if ((currentStore = new KeyValueStore(currentStoreName)) == null) {
			clearCurrentSite(); // clear site if store wasnt found
			// failure...
			return false;
		}

		// get links
		String[] linkData = null;
		// An empty link store also yields null here, so a site needs at least one link to load.
		if ((linkData = currentStore.getEntries()) == null) {
			clearCurrentSite(); // clear site if store of link data wasn't found
			// failure...
			return false;
		}

		// close store
		if (currentStore != null) {
			currentStore.close();
		}
		currentStore = null;

		// own linkdata and linknames storage
		linkNames = new String[linkData.length / 2];
		linkUrls = new String[linkData.length / 2];

		int g = 0;
		int linkIndex = 0;
		while (g < linkData.length) {
			linkNames[linkIndex] = linkData[g++];
			linkUrls[linkIndex] = linkData[g++];
			linkIndex++;
		}

		// everything okay
		currentIndex = index;
		return true;
	}

	/**
	 * Getter for site ids
	 */
	public String[] getSiteIds() {
		// Reads the store again rather than returning the cached siteIds.
		return sites.getSiteIds();
	}

	/**
	 * Clears the current site data
	 */
	public void clearCurrentSite() {
		currentIndex = -1;
		currentSiteId = null;
		currentStoreName = null;
		currentUrlPrefix = null;
		currentProxyFlag = null;
		currentInfo = null;
		linkNames = null;
		linkUrls = null;
	}

	/**
	 * For public retrieval of link names under the currently selected site
	 */
	public String[] getLinkNames() {
		return linkNames;
	}

	/**
	 * Public loader for link names
	 */
	public String[] loadLinkNames(int index) {
		// Every failed load clears the site, so this then returns null.
		loadSite(index);
		return linkNames;
	}

	/**
	 * Getter for link names under the current site
	 */
	public String getLinkName(int index) {
		return linkNames[index];
	}

	/**
	 * Getter for link url from the concatenation of the prefix (uses prefix
	 * saved in locals when site loaded) and a suffix
	 */
	public String getLinkUrl(int index) {
		// Example: prefix "p/" and suffix "a" give "p/a". For the "*" site the prefix is "" and
		// the suffix is a store name.
		return currentUrlPrefix + linkUrls[index];
	}

	/**
	 * Getter for the current site info
	 */
	public String getCurrentInfo() {
		return currentInfo;
	}

	/**
	 * Getter for the proxy flag of the current site
	 */
	public String getCurrentProxyFlag() {
		return currentProxyFlag;
	}

	/**
	 * Getter for the current site id
	 */
	public String getCurrentSiteId() {
		return currentSiteId;
	}

	/**
	 * Adds a FAVOURITES entry mapping the link to the store name of the
	 * selected site.
	 */
	public boolean addFavourite(String link) {
		// before opening the store where the locations are
		// for the current site, close the site record store
		if (currentStore != null) {
			currentStore.close();
		}

		// open store of favourite links
		currentStore = new KeyValueStore(FAVOURITES_STORE);

		if (currentStore == null) {
			return false;
		}

		// make sure link is not readded
		if (currentStore.containsKey(link)) {
			return false;
		} else {
			// add link to store, with the store name of the selected site
			currentStore.addEntry(link, this.currentStoreName);
		}
		return true;
	}

	/**
	 * Updates favourites store by removing specified link
	 */
	public boolean removeFavourite(String link) {
		// before opening the store where the locations are
		// for the current site, close the site record store
		if (currentStore != null) {
			currentStore.close();
		}

		// open store of favourite links
		currentStore = new KeyValueStore(FAVOURITES_STORE);

		if (currentStore == null) {
			return false;
		}

		// only existing links can be removed
		if (!currentStore.containsKey(link)) {
			return false;
		} else {
			// remove link from store
			currentStore.removeEntry(link);
		}
		return true;
	}

	/**
	 * Lookup favourite site by link text, returns site prefix+url suffix,
	 * info and proxy flag (in that order)
	 */
	public String[] getFavouriteInfo(String link) {
		// Result slots are [0] url, [1] info, [2] proxy flag, while site records keep the proxy
		// flag at 4 and info at 5, hence the crossed indices below.
		String[] result = new String[3];

		// open favourites store
		if (currentStore != null) {
			currentStore.close();
		}

		// open store of favourite links
		currentStore = new KeyValueStore(FAVOURITES_STORE);

		if (currentStore == null) {
			return null;
		}

		// identify site store through link data
		String storeName = null;
		// The favourites store maps link text to the store name of the site it was added from; the
		// same link text is then the key of the url suffix inside that site's own store.
		if ((storeName = currentStore.getValue(link)) == null) {
			return null;
		}

		// find the site owning that store
		String[] siteData = null;
		if ((siteData = sites.findSiteByName(storeName)) == null) {
			// failure...
			return null;
		}
		// got site data
		// check expiry against current time
		if (Long.parseLong(siteData[2]) < System.currentTimeMillis()) {
			// An expired site gives "EXPIRED" in place of the url and empty info and flag rather
			// than null, so callers can tell expiry apart from a missing favourite.
			result[0] = "EXPIRED";
			result[1] = "";
			result[2] = "";
			return result;
		}

		// everything fine now
		result[0] = siteData[3];
		result[1] = siteData[5];
		result[2] = siteData[4];

		// now open the site's store with the link suffix
		if (currentStore != null) {
			currentStore.close();
		}

		// The site's store is left open in currentStore on return; every method here that opens a
		// store closes the previous one first.
		currentStore = new KeyValueStore(storeName);

		if (currentStore == null) {
			return null;
		}

		String suffix = null;
		if ((suffix = currentStore.getValue(link)) == null) {
			// no data found
			return null;
		}

		// got link suffix
		result[0] = result[0] + suffix;

		return result;
	}

	/**
	 * Getter for system setting current value
	 */
	public String readSetting(String key) {
		return settings.getValue(key);
	}

	/**
	 * Setter for system setting
	 */
	public void writeSetting(String key, String value) {
		settings.putSetting(key, value);
	}

	/**
	 * Inner class which wraps the setting of key-value pairs into a record
	 * store.
	 */
	public class KeyValueStore implements RecordComparator {

		/**
		 * Records hold two writeUTF strings, key then value; writeUTF limits each to 65535 encoded
		 * bytes.
		 */
		private RecordStore store = null;

		// records are ordered by their first string field
		public int compare(byte[] rec1, byte[] rec2) {
			// Orders by key with String.compareTo, which is case-sensitive, so "Z" sorts before
			// "a".
			ByteArrayInputStream bais1 = new ByteArrayInputStream(rec1);
			DataInputStream dis1 = new DataInputStream(bais1);
			ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
			DataInputStream dis2 = new DataInputStream(bais2);
			String str1 = null;
			String str2 = null;

			try {
				str1 = dis1.readUTF();

				str2 = dis2.readUTF();

			} catch (EOFException eofe) {
				System.out.println(eofe.getMessage());
			} catch (IOException ioe) {
				System.out.println(ioe.getMessage());
			}

			int result = str1.compareTo(str2);

			if (result < 0) {
				return RecordComparator.PRECEDES;
			}
			if (result > 0) {
				return RecordComparator.FOLLOWS;
			}
			return RecordComparator.EQUIVALENT;
		}

		public boolean containsKey(String key) {

			RecordEnumeration en = null;
			try {
				en = store.enumerateRecords(null, this, true);
			} catch (RecordStoreException rse) {
				System.out.println(rse.getMessage());
				return false;
			}

			// If that result is less than one, its apparently empty anyway
			if (en.numRecords() < 1) {
				// no records
				return false;
			}

			while (en.hasNextElement()) {
				int recordId = -1;
				try {
					recordId = en.nextRecordId();
				} catch (InvalidRecordIDException e) {
					System.out.println(e.getMessage());
					return false;
				}
				ByteArrayInputStream bais = null;
				try {
					bais = new ByteArrayInputStream(store.getRecord(recordId));
				} catch (InvalidRecordIDException e) {
					System.out.println(e.getMessage());
					return false;
				} catch (RecordStoreNotOpenException e) {
					System.out.println(e.getMessage());
					return false;
				} catch (RecordStoreException e) {
					System.out.println(e.getMessage());
					return false;
				}
				DataInputStream dis = new DataInputStream(bais);

				String key1 = null;
				try {
					key1 = dis.readUTF();
					dis.readUTF();
				} catch (EOFException eofe) {
					System.out.println(eofe.getMessage());
					return false;
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
					return false;
				}

				if (key.compareTo(key1) == 0) {
					return true;
				}

			}
			return false;
		}

		public String getValue(String key) {
			// open store
			RecordEnumeration en = null;
			try {
				en = store.enumerateRecords(null, this, true);
			} catch (RecordStoreException rse) {
				System.out.println(rse.getMessage());
				return null;
			}
			// If that result is less than one, its apparently empty anyway
			if (en.numRecords() < 1) {
				// no records
				return null;
			}

			while (en.hasNextElement()) {
				int recordId = -1;
				try {
					recordId = en.nextRecordId();
				} catch (InvalidRecordIDException e) {
					System.out.println(e.getMessage());
					return null;
				}
				ByteArrayInputStream bais = null;
				try {
					bais = new ByteArrayInputStream(store.getRecord(recordId));
				} catch (InvalidRecordIDException e) {
					System.out.println(e.getMessage());
					return null;
				} catch (RecordStoreNotOpenException e) {
					System.out.println(e.getMessage());
					return null;
				} catch (RecordStoreException e) {
					System.out.println(e.getMessage());
					return null;
				}
				DataInputStream dis = new DataInputStream(bais);

				String key1 = null;
				String key2 = null; // key2 is the value
				try {
					key1 = dis.readUTF();
					key2 = dis.readUTF();
				} catch (EOFException eofe) {
					System.out.println(eofe.getMessage());
					return null;
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
					return null;
				}
				// if key1 == key that we search for
				if (key.compareTo(key1) == 0) {
					return key2;
				}

			}
			// nothing found
			return null;
		}

		/**
		 * Duplicate keys are not checked here; addFavourite calls containsKey first.
		 */
		public void addEntry(String key, String value) {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			try {
				dos.writeUTF(key);
				dos.writeUTF(value);
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}

			byte[] rec = baos.toByteArray();
			try {
				store.addRecord(rec, 0, rec.length); // this throws exception
				// when fails
			} catch (RecordStoreException e) {
				System.out.println(e.getMessage());
			}
		}

		public String[] getEntries() {

			RecordEnumeration re;

			try {
				re = store.enumerateRecords(null, this, true);
			} catch (RecordStoreException e1) {
				System.out.println(e1.getMessage());
				return null;
			}

			// If that result is less than one, its apparently empty anyway
			int num;
			// An empty store gives null, not an empty array.
			if ((num = re.numRecords()) < 1) {
				return null;
			}
			// Two slots per record: key at an even index, its value at the next odd index.
			String[] result = new String[num * 2];
			int i = 0;
			while (re.hasNextElement()) {
				int recordId = -1;
				try {
					recordId = re.nextRecordId();
				} catch (InvalidRecordIDException e) {
					System.out.println(e.getMessage());
					return null;
				}
				ByteArrayInputStream bais = null;
				try {
					bais = new ByteArrayInputStream(store.getRecord(recordId));
				} catch (InvalidRecordIDException e) {
					System.out.println(e.getMessage());
					return null;
				} catch (RecordStoreNotOpenException e) {
					System.out.println(e.getMessage());
					return null;
				} catch (RecordStoreException e) {
					System.out.println(e.getMessage());
					return null;
				}
				DataInputStream dis = new DataInputStream(bais);

				String str = null;
				String str2 = null;
				try {
					str = dis.readUTF();
					str2 = dis.readUTF();
					result[i++] = str; // str is key of kv pair
					result[i++] = str2; // str2 is value of kv pair
				} catch (EOFException eofe) {
					System.out.println(eofe.getMessage());
					return null;
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
					return null;
				}

			}
			return result;
		}

		public void removeEntry(String key) {
			RecordEnumeration re;
			try {
				re = store.enumerateRecords(null, this, true);
			} catch (RecordStoreException e1) {
				System.out.println(e1.getMessage());
				return;
			}

			// If that result is less than one, its apparently empty anyway
			if (re.numRecords() < 1) {
				return;
			}

			// Scanning continues after a match, so every record with this key is deleted.
			while (re.hasNextElement()) {
				int recordId = -1;
				try {
					recordId = re.nextRecordId();
				} catch (InvalidRecordIDException e) {
					System.out.println(e.getMessage());
					return;
				}
				ByteArrayInputStream bais = null;
				try {
					bais = new ByteArrayInputStream(store.getRecord(recordId));
				} catch (InvalidRecordIDException e) {
					System.out.println(e.getMessage());
					return;
				} catch (RecordStoreNotOpenException e) {
					System.out.println(e.getMessage());
					return;
				} catch (RecordStoreException e) {
					System.out.println(e.getMessage());
					return;
				}
				DataInputStream dis = new DataInputStream(bais);

				String key1 = null;
				try {
					key1 = dis.readUTF();
					dis.readUTF();
				} catch (EOFException eofe) {
					System.out.println(eofe.getMessage());
					return;
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
					return;
				}
				// if key1 == key that we search for
				if (key.compareTo(key1) == 0) {
					// delete the corresponding record
					try {
						store.deleteRecord(recordId);
					} catch (Exception e) {
						System.out.println(e.getMessage());
						return;
					}
				}

			}

		}

		/* KeyValue store constructor */
		public KeyValueStore(String recordStore) {
			try {
				// The create flag is set, so opening a missing name makes an empty store.
				store = RecordStore.openRecordStore(recordStore, true);
			} catch (RecordStoreException e) {
				System.out.println(e.getMessage());
			}
		}

		/* close wrapper just to deal with exceptions */
		public void close() {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}

	}

	/**
	 * Inner class which wraps the storage of site data into a record store.
	 */
	private class SiteStore implements RecordFilter, RecordComparator {

		// cache of the last site record read:
		protected String siteId;
		/**
		 * Cache of the last record read by findSite; deleteSite clears it so a removed site is
		 * never returned from the cache.
		 */
		protected String siteStoreName;
		protected String siteExpiry;
		protected String sitePrefix;
		protected String siteProxyFlag;
		protected String siteInfo;

		// record store to write into
		protected RecordStore store;

		// field for the search string
		protected String searchKey;

		// records are ordered by their first string field
		public int compare(byte[] rec1, byte[] rec2) {
			ByteArrayInputStream bais1 = new ByteArrayInputStream(rec1);
			DataInputStream dis1 = new DataInputStream(bais1);
			ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
			DataInputStream dis2 = new DataInputStream(bais2);
			String str1 = null;
			String str2 = null;

			try {
				str1 = dis1.readUTF();

				str2 = dis2.readUTF();

			} catch (EOFException eofe) {
				System.out.println(eofe.getMessage());
			} catch (IOException ioe) {
				System.out.println(ioe.getMessage());
			}

			int result = str1.compareTo(str2);

			if (result < 0) {
				return RecordComparator.PRECEDES;
			}
			if (result > 0) {
				return RecordComparator.FOLLOWS;
			}
			return RecordComparator.EQUIVALENT;
		}

		// record filter method to find the record by site id
		public boolean matches(byte[] record) throws IllegalArgumentException {

			ByteArrayInputStream bais;
			DataInputStream dis;

			// searchKey must be set before enumerateRecords, because the filter reads it while the
			// enumeration is built.
			if (searchKey == null) {
				return false;
			}

			bais = new ByteArrayInputStream(record);
			dis = new DataInputStream(bais);
			// this is just the ID field.
			String id = null;

			try {
				id = dis.readUTF();
			} catch (EOFException eofe) {
				System.out.println(eofe.getMessage());
				return false;
			} catch (IOException ioe) {
				System.out.println(ioe.getMessage());
				return false;
			}
			if (searchKey.compareTo(id) == 0) {
				// found
				return true;
			}
			return false;
		}

		/**
		 * Save one site into the site index store
		 */
		public boolean addSite(String key, String storeName, String expiry,
				String prefix, String proxyFlag, String info) {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			try {
				// Field order is id, store name, expiry, prefix, proxy flag, info; findSite,
				// findSiteByName and deleteSite read them back in this order.
				dos.writeUTF(key);
				dos.writeUTF(storeName);
				dos.writeUTF(expiry);
				dos.writeUTF(prefix);
				dos.writeUTF(proxyFlag);
				dos.writeUTF(info);

			} catch (IOException e) {
				System.out.println(e.getMessage());
				return false;
			}

			byte[] rec = baos.toByteArray();
			try {
				store.addRecord(rec, 0, rec.length); // this throws exception
				// when fails
			} catch (RecordStoreException e) {
				System.out.println(e.getMessage());
				return false;
			}

			return true;
		}

		/**
		 * Find a site from record store by its key
		 */
		public String[] findSite(String key) {

			RecordEnumeration re;
			String[] result = new String[6];
			int recordId = -1;

			if (key == null) {
				return null;
			}

			// first search by cache data to see if there's already
			// an open record here:
			if (siteId != null && key.compareTo(siteId) == 0) {
				result[0] = siteId;
				result[1] = siteStoreName;
				result[2] = siteExpiry;
				result[3] = sitePrefix;
				result[4] = siteProxyFlag;
				result[5] = siteInfo;
				return result;
			}

			// else proceed
			searchKey = key;

			try {
				// the filter only lets the record with the search key through
				re = store.enumerateRecords(this, this, true);
			} catch (RecordStoreException e1) {
				System.out.println(e1.getMessage());
				return null;
			}

			// exactly one record is expected
			if (re.numRecords() != 1) {
				// No match and duplicate ids both give null.
				return null;
			}

			try {
				recordId = re.nextRecordId();
			} catch (InvalidRecordIDException e) {
				System.out.println(e.getMessage());
				return null;
			}
			ByteArrayInputStream bais = null;
			try {
				bais = new ByteArrayInputStream(store.getRecord(recordId));
			} catch (InvalidRecordIDException e) {
				System.out.println(e.getMessage());
				return null;
			} catch (RecordStoreNotOpenException e) {
				System.out.println(e.getMessage());
				return null;
			} catch (RecordStoreException e) {
				System.out.println(e.getMessage());
				return null;
			}
			DataInputStream dis = new DataInputStream(bais);

			try {
				siteId = dis.readUTF();
				siteStoreName = dis.readUTF();
				siteExpiry = dis.readUTF();
				sitePrefix = dis.readUTF();
				siteProxyFlag = dis.readUTF();
				siteInfo = dis.readUTF();
				result[0] = siteId;
				result[1] = siteStoreName;
				result[2] = siteExpiry;
				result[3] = sitePrefix;
				result[4] = siteProxyFlag;
				result[5] = siteInfo;

			} catch (EOFException eofe) {
				System.out.println(eofe.getMessage());
				return null;
			} catch (IOException ioe) {
				System.out.println(ioe.getMessage());
				return null;
			}
			// only one record!
			return result;
		}

		/**
		 * Find a site from the site index by its store name
		 */
		public String[] findSiteByName(String storeName) {

			RecordEnumeration re;
			String[] result = new String[6];

			try {
				// Linear scan by store name; the first match in id order wins.
				re = store.enumerateRecords(null, this, true);
			} catch (RecordStoreException e1) {
				System.out.println(e1.getMessage());
				return null;
			}

			// If that result is less than one, its apparently empty anyway
			if (re.numRecords() < 1) {
				return null;
			}

			while (re.hasNextElement()) {

				int recordId = -1;
				try {
					recordId = re.nextRecordId();
				} catch (InvalidRecordIDException e) {
					System.out.println(e.getMessage());
					return null;
				}
				ByteArrayInputStream bais = null;
				try {
					bais = new ByteArrayInputStream(store.getRecord(recordId));
				} catch (InvalidRecordIDException e) {
					System.out.println(e.getMessage());
					return null;
				} catch (RecordStoreNotOpenException e) {
					System.out.println(e.getMessage());
					return null;
				} catch (RecordStoreException e) {
					System.out.println(e.getMessage());
					return null;
				}
				DataInputStream dis = new DataInputStream(bais);

				try {
					String id = dis.readUTF();
					String recordStoreName = dis.readUTF();
					String expiry = dis.readUTF();
					String prefix = dis.readUTF();
					String proxyFlag = dis.readUTF();
					String info = dis.readUTF();
					if (recordStoreName.compareTo(storeName) == 0) {
						result[0] = id;
						result[1] = recordStoreName;
						result[2] = expiry;
						result[3] = prefix;
						result[4] = proxyFlag;
						result[5] = info;
						return result;
					}

				} catch (EOFException eofe) {
					System.out.println(eofe.getMessage());
					return null;
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
					return null;
				}

			}
			// found nothing
			return null;

		}

		/**
		 * Public for grabbing an array of site ids
		 */
		public String[] getSiteIds() {
			RecordEnumeration re;

			try {
				re = store.enumerateRecords(null, this, true);
			} catch (RecordStoreException e1) {
				System.out.println(e1.getMessage());
				return null;
			}

			int num;
			if ((num = re.numRecords()) < 1) {
				return null;
			}

			String[] result = new String[num];
			int i = 0;
			while (re.hasNextElement()) {
				int recordId = -1;
				try {
					recordId = re.nextRecordId();
				} catch (InvalidRecordIDException e) {
					System.out.println(e.getMessage());
					return null;
				}
				ByteArrayInputStream bais = null;
				try {
					bais = new ByteArrayInputStream(store.getRecord(recordId));
				} catch (InvalidRecordIDException e) {
					System.out.println(e.getMessage());
					return null;
				} catch (RecordStoreNotOpenException e) {
					System.out.println(e.getMessage());
					return null;
				} catch (RecordStoreException e) {
					System.out.println(e.getMessage());
					return null;
				}
				DataInputStream dis = new DataInputStream(bais);

				try {
					String str = dis.readUTF();
					result[i++] = str;
				} catch (EOFException eofe) {
					System.out.println(eofe.getMessage());
					return null;
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
					return null;
				}

			}
			return result;
		}

		/**
		 * Removes a site record by its id
		 */
		public void deleteSite(String key) {
			RecordEnumeration re;
			int recordId = -1;

			searchKey = key;

			try {
				// the filter only lets the record with the search key through
				re = store.enumerateRecords(this, this, true);
			} catch (RecordStoreException e1) {
				System.out.println(e1.getMessage());
				return;
			}

			// exactly one record is expected
			if (re.numRecords() != 1) {
				// A missing or duplicated id leaves the store untouched.
				return;
			}

			try {
				recordId = re.nextRecordId();
			} catch (InvalidRecordIDException e) {
				System.out.println(e.getMessage());
				return;
			}
			ByteArrayInputStream bais = null;
			try {
				bais = new ByteArrayInputStream(store.getRecord(recordId));
			} catch (InvalidRecordIDException e) {
				System.out.println(e.getMessage());
				return;
			} catch (RecordStoreNotOpenException e) {
				System.out.println(e.getMessage());
				return;
			} catch (RecordStoreException e) {
				System.out.println(e.getMessage());
				return;
			}
			DataInputStream dis = new DataInputStream(bais);

			try {
				// Only id and store name are needed; the cache fields serve as scratch here and
				// are cleared below.
				siteId = dis.readUTF();
				siteStoreName = dis.readUTF();

			} catch (EOFException eofe) {
				System.out.println(eofe.getMessage());
				return;
			} catch (IOException ioe) {
				System.out.println(ioe.getMessage());
				return;
			}
			// deleting the record entirely also asks for the record
			// store to be destroyed; a store that was never created or
			// cannot be deleted does not keep the record
			try {
				RecordStore.deleteRecordStore(siteStoreName);
			} catch (Exception rse) {
				System.out.println(rse.getMessage());
			}
			try {
				// clear cache

				siteId = null;
				siteStoreName = null;
				siteExpiry = null;
				sitePrefix = null;
				siteProxyFlag = null;
				siteInfo = null;
				// and remove from site list
				store.deleteRecord(recordId);
			} catch (Exception rse) {
				System.out.println(rse.getMessage());
			}

		}

		/**
		 * Wrapper to remove all site entries from index
		 */
		public void clearSites() {
			String[] existingSiteIds = getSiteIds();
			for (int i = 0; i < existingSiteIds.length; i++) {
				// the entry for any site (the favourites store) is kept
				if (existingSiteIds[i].compareTo(ANY_SITE_KEY) != 0) {
					// Each delete also removes that site's link store.
					deleteSite(existingSiteIds[i]);
				}
			}
		}

		// siteStore constructor
		public SiteStore() {
			try {
				store = RecordStore.openRecordStore(SITES_STORE, true);
			} catch (RecordStoreException e) {
				System.out.println(e.getMessage());
			}
		}

	}

	/**
	 * Stores local system settings in a persistent record store, with the
	 * settings cached in a hashtable.
	 */
	private class SettingsStore implements RecordFilter, RecordComparator {

		// cache of settings:
		protected Hashtable cache = new Hashtable();

		// recordstore:
		protected RecordStore store;

		// search key field:
		protected String pendingKey;

		public boolean matches(byte[] record) throws IllegalArgumentException {
			ByteArrayInputStream bais;
			DataInputStream dis;

			// pendingKey must be set before enumerateRecords, since the filter reads it.
			if (pendingKey == null) {
				return false;
			}

			bais = new ByteArrayInputStream(record);
			dis = new DataInputStream(bais);
			// this is just the ID field.
			String id = null;

			try {
				id = dis.readUTF();
			} catch (EOFException eofe) {
				System.out.println(eofe.getMessage());
				return false;
			} catch (IOException ioe) {
				System.out.println(ioe.getMessage());
				return false;
			}
			if (pendingKey.compareTo(id) == 0) {
				// found
				return true;
			}
			return false;
		}

		// records are ordered by their first string field
		public int compare(byte[] rec1, byte[] rec2) {
			ByteArrayInputStream bais1 = new ByteArrayInputStream(rec1);
			DataInputStream dis1 = new DataInputStream(bais1);
			ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
			DataInputStream dis2 = new DataInputStream(bais2);
			String str1 = null;
			String str2 = null;

			try {
				str1 = dis1.readUTF();

				str2 = dis2.readUTF();

			} catch (EOFException eofe) {
				System.out.println(eofe.getMessage());
			} catch (IOException ioe) {
				System.out.println(ioe.getMessage());
			}

			int result = str1.compareTo(str2);

			if (result < 0) {
				return RecordComparator.PRECEDES;
			}
			if (result > 0) {
				return RecordComparator.FOLLOWS;
			}
			return RecordComparator.EQUIVALENT;
		}

		// save a new setting to the store: no need to find an old setting
		// with this key
		private void saveNew(String key, String value) {
			// add to cache, if we get here it wasn't there yet
			cache.put(key, value);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			try {
				dos.writeUTF(key);
				dos.writeUTF(value);
			} catch (IOException e) {
				System.out.println(e.getMessage());
				return;
			}

			byte[] rec = baos.toByteArray();

			try {
				store.addRecord(rec, 0, rec.length); // this throws exception
				// when fails
			} catch (RecordStoreException e) {
				System.out.println(e.getMessage());
			}

		}

		/**
		 * Remove setting
		 */
		public void removeSetting(String key) {

			// A key absent from the cache is never looked up in the store.
			if (key == null || key.compareTo("") == 0) {
				// null/empty key not a removable point
				return;
			}

			if (cache.containsKey(key)) {
				cache.remove(key);

				// searches for data by this key
				pendingKey = key;

				RecordEnumeration re;
				int recordId = -1;
				try {
					// the filter only lets the record with the search key through
					re = store.enumerateRecords(this, this, true);
				} catch (RecordStoreException e1) {
					System.out.println(e1.getMessage());
					return;
				}

				if (re.numRecords() != 1) {
					return;
				}

				try {
					recordId = re.nextRecordId();
				} catch (RecordStoreException e) {
					System.out.println(e.getMessage());
					return;
				}

				try {
					store.deleteRecord(recordId);
				} catch (RecordStoreException rse) {
					System.out.println(rse.getMessage());
					return;
				}

			} else {
				// nothing found, cant delete it
				return;
			}
		}

		/**
		 * Get method for the settings:
		 */
		public String getValue(String key) {

			// A missing key gives "", never null.
			Object value = cache.get(key);
			if (value != null) {
				return value.toString();
			} else {
				return "";
			}

		}

		/**
		 * Sets a new setting into a hash table, storing it there as well (to
		 * avoid reading the RMS for the same data too often)
		 */
		public void putSetting(String key, String value) {
			if (key == null || key == "") {
				// no key, no setting
				return;
			}
			if (value == null || value == "") {
				// no value, thus no setting either
				removeSetting(key);
				return;
			}
			// The cache alone decides between update and insert, so it must mirror the store; the
			// constructor loads it before any put.
			if (cache.containsKey(key)) {
				// overwrite data, else create it
				cache.put(key, value);

				pendingKey = key;

				// needs a record filter per key
				RecordEnumeration re;
				int recordId = -1;

				try {
					// the filter only lets the record with the search key through
					re = store.enumerateRecords(this, this, true);
				} catch (RecordStoreException e1) {
					System.out.println(e1.getMessage());
					return;
				}

				// just one record with the setting key...
				if (re.numRecords() != 1) {
					return;
				}

				try {
					recordId = re.nextRecordId();
				} catch (RecordStoreException e) {
					System.out.println(e.getMessage());
					return;
				}

				// the rewriting
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				try {
					dos.writeUTF(key);
					dos.writeUTF(value);
				} catch (IOException e) {
					System.out.println(e.getMessage());
					return;
				}

				byte[] rec = baos.toByteArray();
				try {
					store.setRecord(recordId, rec, 0, rec.length);
				} catch (RecordStoreException e) {
					System.out.println(e.getMessage());
					return;
				}

			} else {
				// save new, else
				saveNew(key, value);
			}
		}

		/**
		 * Load cache of settings
		 */
		private void loadCache() {
			// iterate the store to get keys and values
			// load to a hashtable for the caching
			RecordEnumeration re;

			try {
				re = store.enumerateRecords(null, this, true);
			} catch (RecordStoreException e1) {
				System.out.println(e1.getMessage());
				return;
			}

			// If that result is less than one, its apparently empty anyway
			if (re.numRecords() < 1) {
				return;
			}

			// The cache is replaced only when the store holds records; an empty store leaves the
			// empty cache built at construction.
			cache = new Hashtable();

			while (re.hasNextElement()) {

				int recordId = -1;
				try {
					recordId = re.nextRecordId();
				} catch (InvalidRecordIDException e) {
					System.out.println(e.getMessage());
					return;
				}
				ByteArrayInputStream bais = null;
				try {
					bais = new ByteArrayInputStream(store.getRecord(recordId));
				} catch (InvalidRecordIDException e) {
					System.out.println(e.getMessage());
					return;
				} catch (RecordStoreNotOpenException e) {
					System.out.println(e.getMessage());
					return;
				} catch (RecordStoreException e) {
					System.out.println(e.getMessage());
					return;
				}
				DataInputStream dis = new DataInputStream(bais);

				try {
					String key = dis.readUTF();
					String value = dis.readUTF();
					cache.put(key, value);
				} catch (EOFException eofe) {
					System.out.println(eofe.getMessage());
					return;
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
					return;
				}

			}

		}

		// public SettingStore constructor:
		public SettingsStore() {
			// open RecordStore:
			try {
				store = RecordStore.openRecordStore(SYSTEM_STORE, true);
			} catch (RecordStoreException e) {
				System.out.println(e.getMessage());
			}

			// Loaded here so the cache check in putSetting sees settings saved in earlier runs.
			loadCache();
		}

	}

}
