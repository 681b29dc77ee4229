package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.memory.MemoryTrackableRoot;
import coldfusion.monitor.memory.MemoryTracker;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.security.SecurityUtils;
import coldfusion.util.FastHashtable;
import coldfusion.util.Key;
import coldfusion.util.RB;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Session-level scope whose entries live in mTable; bind, unbind and resolve all refresh
 * mLastAccess, which expired() compares against the inactive interval, held in milliseconds.
 */
abstract public class SessionScope
  extends AbstractScope
  implements LockableScope, Serializable, MemoryTrackableRoot, TimedScope
{

  private static final int MAX_PRESIZED_ENTRIES = 1024;
  private static final long serialVersionUID = 1L;

  protected long mLastAccess;
  /**
   * Transient because writeObject writes the entry count and key/value pairs itself and readObject
   * rebuilds the table from them.
   */
  protected transient FastHashtable mTable;
  protected String mAppName;

  private boolean mIsNew = false;
  private boolean mIsIdFromUrl = false;
  private long mMaxInactiveInterval;
  private long mStartTime = 0;

  // Separate lock object for this session
  private transient Object sessionLock = LockManager.get().requestNewLock();
        private String clientIp;

        public String getClientIp() {
                return clientIp;
        }

        public void setClientIp(String clientIp) {
                this.clientIp = clientIp;
        }


	/**
	 * The lock object is transient, so readObject has to request a new one after deserialization.
	 */
	public Object getLock() {
		return sessionLock;
	}



  SessionScope()
  {
    mLastAccess = System.currentTimeMillis();
    mStartTime = mLastAccess;
    mTable = new FastHashtable();

    // Set the Default Inactive Interval (30 minutes, in ms)
    mMaxInactiveInterval = 1800000L;

    setScopeType(6);

    // memory monitor
    RequestMonitorData rmd = RequestMonitorData.getCurrent();
    // A tracker proxy is attached only when a request monitor is current and monitoring; otherwise
    // getMemoryTracker returns null.
    if (rmd != null && rmd.doMonitor())
      setMemoryTrackerProxy(new MemoryTrackerProxy(this));
  }


  SessionScope(String appName)
  {
    // Runs the no-argument constructor first so the timestamps, table and default interval are set
    // before the name.
    this();
    mAppName = appName;
  }


  public MemoryTracker getMemoryTracker()
  {
    MemoryTracker mt  = null;
    MemoryTrackerProxy mtp = getMemoryTrackerProxy();
    if (mtp != null)
      mt = mtp.getBuiltInMemoryTracker();
    return mt;
  }

  /**
   * Returns the application name this session belongs to.
   */
  public String getAppName()
  {
    return mAppName;
  }

  private String trackerSessionId;
  public String getTrackerSessionId()
  {
    return trackerSessionId;
  }
  public void setTrackerSessionId(String id)
  {
    trackerSessionId = id;
  }

  abstract public String getSessionId();

  protected void bind(String name, Object value)
  {
    mLastAccess = System.currentTimeMillis();
    mTable.put(name, value);
  }

  protected void bind_Final(String name, Object value)
  {
    bind(name, value);
  }

  protected void unbind(String name)
  {
    mLastAccess = System.currentTimeMillis();
    mTable.remove(name);
  }

  protected Object resolve(String name)
  {
    mLastAccess = System.currentTimeMillis();
    return mTable.get(name);
  }

  @Override
  public boolean containsKey(Object key){
	  // A key may be bound to null here, so presence is tested on the key itself rather than on
	  // the value; the retry uses the lowercased key.
	  if(FusionContext.isPreserveNullValues()){
		   // Key instances are used as they are; anything else goes through toString, so a null
		   // key throws NullPointerException.
		   Key keyObj = key instanceof Key ? (Key) key : Key.getInstance(key.toString());
		   boolean hasKey = mTable._containsKey(keyObj);
		    if (!hasKey){
		    	keyObj = Key.getInstance(key.toString().toLowerCase());
		    	hasKey = mTable._containsKey(keyObj);
		    }
		    return hasKey;
	  }else{
		  // Here the key must be a String, and presence means a non-null value, so an entry bound
		  // to null counts as absent; resolve also refreshes the last access time.
		  String strKey = (String) key;
		  Object o = resolve(strKey);
		  // if a case-sensitive match fails, try again only if the given key is not all lowercase
		  if (o == null) {
			  String lower = strKey.toLowerCase();
		      if (!lower.equals(strKey)) {
		    	  o = resolve(lower);
		      }
		  }
		  return (o != null);
	  }
  }

  /**
   * Get a value without changing/updating the last access time
   */
  public Object getValueWIthoutChange(String name)
  {
    return mTable.get(name);
  }


  public Iterator getNames()
  {
    return mTable.keySet().iterator();
  }


  public boolean expired()
  {
    // The test is strictly greater: with the default 1800000 ms, a session last touched exactly
    // 1800000 ms ago is not yet expired.
    if (System.currentTimeMillis() - mLastAccess > mMaxInactiveInterval)
      return true;
    else
      return false;
  }


  /**
   * Get session creation time.
   *
   * @return session creation time in ms.
   */
  public long getCreatedTime()
  {
    return mStartTime;
  }


  /**
   * Get lifespan of the session. In other words,
   * if the session was first created at 1:30pm and
   * it is now 2pm, this method return 1800000 ms, i.e. 30
   * minutes.
   *
   * @return lifespan of the session in ms.
   */
  public long getElapsedTime()
  {
    return System.currentTimeMillis() - mStartTime;
  }


  public long getTimeSinceLastAccess()
  {
    return System.currentTimeMillis() - mLastAccess;
  }


  /**
   * Get MaxInactiveInterval of the session
   *
   * @return seconds of session maxInactive interval.
   */
  public long getMaxInactiveInterval()
  {
    // Stored in milliseconds and returned in seconds; integer division truncates, so 90500 ms
    // reads as 90.
    return mMaxInactiveInterval / 1000;
  }


  public void SetMaxInactiveInterval(long max)
  {
    // Takes seconds, so 1800 becomes 1800000 ms; values above Long.MAX_VALUE / 1000 wrap around.
    mMaxInactiveInterval = max * 1000;
  }


  public abstract void CleanUp();


  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return this.cloneAsStruct();
  }


	public boolean isNew() {
		return mIsNew;
	}


	public void setIsNew(boolean status) {
		mIsNew = status;
	}


	/* Identifier passed through URL */
	public boolean isIdFromURL() {
		return mIsIdFromUrl;
	}


	/* Identifier passed through URL */
	public void setIsIdFromURL(boolean status) {
		mIsIdFromUrl = status;
	}


	public void setLastAccess()
  {
    mLastAccess = System.currentTimeMillis();
  }


  abstract public boolean IsJ2eeSession();

  private void readObject(ObjectInputStream in) throws ClassNotFoundException,
          IOException {
    // Reads the non-transient fields first, matching defaultWriteObject, then the entry count that
    // writeObject writes after them.
    in.defaultReadObject();
    Object count = in.readObject();
        // A count that is not a non-negative Integer is rejected with InvalidObjectException
        // before any table is built.
        if (count instanceof Integer && ((Integer) count).intValue() >= 0) {
            // For example, a count of 10 presizes 20 slots, but a count of 1000000 presizes only
            // 2048.
            int n = ((Integer) count).intValue();
            // cap the pre-size so an untrusted entry count cannot force a huge allocation;
            // the table grows as entries actually arrive
            mTable = new FastHashtable(Math.min(n, MAX_PRESIZED_ENTRIES) * 2);
      for (int i = 0; i < n; i++) {
        // Entries arrive as a key followed by its value. A failure reading a key propagates and
        // aborts the whole read.
        Object name = in.readObject();
        // keep the entry with a problem marker when its value cannot be read
        Object value = null;
        try {
           value = in.readObject();
        } catch (Exception e) {
           value = new SerializationProblem(RB.getString(SessionScope.class,
                   "SessionScope.SerializationError", e.toString()));
        }
        mTable.put(name, value);
            }
            // Field initializers do not run during deserialization, so without this call getLock
            // would return null.
            sessionLock = LockManager.get().requestNewLock();
        } else {
            throw new InvalidObjectException(RB.getString(SessionScope.class, "SessionScope.invalidEntryCount"));
        }
    }


  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    // Written as an Integer because readObject accepts only an Integer count.
    out.writeObject(new Integer(mTable.size()));
    Enumeration keysEnum = mTable.keys();
    while (keysEnum.hasMoreElements()) {
      Object key = keysEnum.nextElement();
      out.writeObject(key);
      // Every key is followed by exactly one value object. A SerializationProblem marker stands in
      // for a refused, non-serializable or failing value, so the reader's key/value pairing stays
      // aligned.
      Object value = mTable.get(key);
      // a guarding stream may refuse an individual value here so the rest of the
      // session can still be written
      if (out instanceof SessionValueGuard
              && !((SessionValueGuard) out).allowsSessionValue(key, value)) {
        out.writeObject(new SerializationProblem(RB.getString(SessionScope.class, "SessionScope.NotAllowed")));
      } else if (value == null || value instanceof Serializable) {
        try {
          // a write failing partway would leave a partial record in out and misalign the entries
          // after it, so the value is written to a scratch stream first
          new ObjectOutputStream(OutputStream.nullOutputStream()).writeObject(value);
          out.writeObject(value);
        } catch (Exception e) {
          out.writeObject(new SerializationProblem(RB.getString(SessionScope.class,
                  "SessionScope.SerializationError", e.toString())));
        }
      } else {
        out.writeObject(new SerializationProblem(RB.getString(SessionScope.class, "SessionScope.NotSerializable")));
      }
    }
  }

/**
   * CSRF Token map
   */
  private Map<String,String> csrfTokens;

  /**
   * Generate a new CSRF token and store into the session, also returns the CSRF token string.
   * If random parameter is false, previously generated token will be used if available
   *
   * @param key key the token is stored under, combined with the application name
   * @param random whether to always generate a fresh token
   * @return the CSRF token
   */
  public String generateCSRFToken(String key, boolean random)
    {
        // Created lazily. The map is not transient, so it is written by defaultWriteObject along
        // with the session.
        if ( csrfTokens == null )
          csrfTokens = new HashMap<String,String>();

      // create key
        key = getMapKey(key);

        // get saved random token, if required
        String token = csrfTokens.get(key);

        // When random is false, an existing token is reused, and the put below stores the same
        // value again.
        if ( random || token == null )
        {

          // fresh token
          byte[] r = SecurityUtils.generateRandom();
          token = MD5.stringify(r);
        }

        csrfTokens.put(key, token);
        return token;
    }


  /**
   * dummy token to blunt timing attacks
   */
  private static String DUMMY_CSRF_TOKEN = "abcdefghijklmnopqrstuvwxyz0123456789+-.;";

  /**
   * Check that the given token is valid, return true if yes.
   *
   * @param userToken token to check
   * @param key key the reference token is stored under
   * @return true if the token matches the stored one
   */
  public boolean verifyCSRFToken(String userToken, String key)
    {

    // missing tokens
        if ( userToken == null || csrfTokens == null )
          return false;
      // reference token
        String referenceToken = csrfTokens.get(getMapKey(key));

      // still empty, return
        if ( referenceToken == null)
          return false;

      // both are not null, check equality
        if ( userToken.length() >= 40 )
        {
          // A token of 40 or more characters is cut to its first 40, so anything after that is
          // ignored.
          userToken = substring(userToken, 40);
        }
        else {
          // compare against a dummy token so the comparison takes the same time
          userToken = substring(DUMMY_CSRF_TOKEN, 40);
        }

        // MessageDigest.isEqual does not stop at the first differing byte. Arrays of different
        // length compare as false.
        return MessageDigest.isEqual(referenceToken.getBytes(), userToken.getBytes());
    }

    // copies the first length characters of s
    private static String substring(String s, int length) {
        // length must not exceed s.length() or charAt throws; both callers pass 40, and the dummy
        // token has exactly 40 characters.
        char[] string = new char[length];
        for (int i = 0; i < length; i++) {
            string[i] = s.charAt(i);
        }
        return new String(string);
    }

    /**
     * For example, app "shop" and key "form" give "shop_form", no app and key "form" give
     * "__form", and app "shop" with a null key gives "shop".
     */
    private String getMapKey(String key) {
        String mapKey;
        if (mAppName != null && mAppName.length() > 0) {
            mapKey = mAppName;
        } else {
            mapKey = "_";
        }
        if (key != null && key.length() > 0) {
            mapKey += '_' + key;
        }
        return mapKey;
    }

    /**
   * Clear the CSRF token map
   */
    protected void clearCSRFMap() {
        if (csrfTokens != null) {
            csrfTokens.clear();
        }
        // After this, verifyCSRFToken returns false until generateCSRFToken creates a new map.
        csrfTokens = null;
    }

  /**
   * Hook for subclasses; returns no session data by default.
   *
   * @return the session data, or null when there is none
   */
  protected HashMap<String, Object> getSessionData() {
      return null;
  }

  /**
   * Hook for subclasses; does nothing by default.
   *
   * @param session    the HTTP session
   * @param attributes the session data
   */
  protected void setSessionData(HttpSession session, HashMap<String, Object> attributes) {
  }

  /**
   * Placeholder stored in place of a value that could not be written or read; its toString returns
   * the localized message.
   */
  static class SerializationProblem implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mesg;


    SerializationProblem(String msg)
    {
      mesg = msg;
    }

    @Override
    public String toString()
    {
      return mesg;
    }
  }

}
