/*
 * Keeps cached values in memory, grouped into regions held in a concurrent map, with each region
 * guarded by its own monitor. Every public call first finds its region through regionName and
 * region, which build the name from region key, application and object type, and create standard
 * regions on demand. Reads and writes then lock that region, drop expired elements lazily and
 * count hits and misses. Settings changed by setCacheProperties or createCache affect every
 * element whose own limit is negative, and trimming to the element limit follows each put and each
 * settings change.
 */
package coldfusion.tagext.io.cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.util.CaseInsensitiveHashtable;

/**
 * The cache held in memory. An application's own cache names its regions
 * {@code <app>___<region>}; the server-wide cache names them as CacheTagHelper.getCacheKey2 does
 * ({@code servercache___<app>___<region>}). The standard regions (OBJECT, TEMPLATE, QUERY) are made
 * on first use; any other region must be made with createCache first.
 * <p>
 * An element's time span and idle time are in seconds: -1 takes the region's setting and 0 sets
 * no limit; an eternal region sets no limit of its own. A region keeps at most its
 * MAXELEMENTSINMEMORY elements (0: no limit), dropping the least recently used.
 */
class InMemoryCache implements GenericCache {
	private final String appName;
	private final CacheConfig defaults;
	/**
	 * Region lookup and creation need no lock here; the elements inside a Region are only touched
	 * while holding that Region's monitor.
	 */
	private final Map<String, Region> regions = new ConcurrentHashMap<String, Region>();

	/**
	 * @param appName the application that owns this cache, null for the server-wide cache
	 * @param config the settings new regions start from (null: no limits, 10000 elements)
	 */
	InMemoryCache(String appName, CacheConfig config) {
		this.appName = appName;
		this.defaults = config != null ? config : new CacheConfig();
	}

	/**
	 * created and lastAccess are milliseconds from System.currentTimeMillis, while timeSpan and
	 * idleTime are seconds, where a negative value means the region's setting; lastAccess and hits
	 * change under the region's lock.
	 */
	static final class Element {
		final Object value;
		final long created;
		final long timeSpan;
		final long idleTime;
		long lastAccess;
		long hits;

		Element(Object value, long now, long timeSpan, long idleTime) {
			this.value = value;
			this.created = now;
			this.lastAccess = now;
			this.timeSpan = timeSpan;
			this.idleTime = idleTime;
		}
	}

	/** A region: its elements by id, in least recently used order, and its settings. */
	static final class Region {
		final String name;
		/**
		 * Access order moves an entry to the end on every get and put, so the first key in
		 * iteration is the least recently used one, which evict drops first.
		 */
		final LinkedHashMap<Object, Element> elements = new LinkedHashMap<Object, Element>(16, 0.75f, true);
		long timeToLive;
		long timeToIdle;
		boolean eternal;
		int maxElements;
		long hits;
		long misses;

		Region(String name, CacheConfig config) {
			this.name = name;
			timeToLive = config.getCacheTimeSpan();
			timeToIdle = config.getCacheIdleTime();
			eternal = config.isCacheEternal();
			maxElements = config.getCacheMaxElements();
		}

		long timeSpan(Element e) {
			// Example: an element with timeSpan -1 in a non-eternal region whose timeToLive is 600
			// gets 600; in an eternal region it gets 0, no limit; an element with timeSpan 30 gets
			// 30 either way.
			return e.timeSpan >= 0 ? e.timeSpan : eternal ? 0 : timeToLive;
		}

		long idleTime(Element e) {
			return e.idleTime >= 0 ? e.idleTime : eternal ? 0 : timeToIdle;
		}

		boolean expired(Element e, long now) {
			long ttl = timeSpan(e);
			long idle = idleTime(e);
			// Limits in seconds are scaled to milliseconds to compare with ages; with ttl 60 and
			// created at 1000, the element is expired once now reaches 61000. A limit of 0 or
			// below never expires.
			return (ttl > 0 && now - e.created >= ttl * 1000) || (idle > 0 && now - e.lastAccess >= idle * 1000);
		}

		/** The element of id unless it expired (an expired one is dropped). */
		Element live(Object id, long now) {
			Element e = elements.get(id);
			if (e != null && expired(e, now)) {
				// Expired elements are dropped on read rather than in the background; callers hold
				// the region's lock, which the unsynchronized LinkedHashMap needs.
				elements.remove(id);
				return null;
			}
			return e;
		}

		void purge(long now) {
			// Visits every element, so it is used only where counts or id lists must leave expired
			// elements out.
			elements.values().removeIf(e -> expired(e, now));
		}

		void evict() {
			// Removes from the least recently used end until the size fits; with a limit of 2 and
			// 3 elements one is removed, and a limit of 0 or below trims nothing.
			while (maxElements > 0 && elements.size() > maxElements)
				elements.remove(elements.keySet().iterator().next());
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * A null region with a blank object type means the OBJECT region. The app argument is used
	 * only by the server-wide cache; an application's own cache always builds from appName.
	 */
	private String regionName(String region, String app, String objType) {
		if (region == null && (objType == null || objType.trim().length() == 0))
			objType = "OBJECT";
		if (appName != null)
			return appName + "___" + CacheTagHelper.getCacheKey(region, appName, objType, true);
		return CacheTagHelper.getCacheKey2(region, app, objType, null);
	}

	private Region region(CacheTO to, boolean throwOnError) {
		String name = regionName(to.key, to.appname, to.objecttype);
		Region r = regions.get(name);
		if (r == null) {
			// A null key or a standard region name is created on first use; any other missing
			// region throws when throwOnError, else null.
			if (to.key != null && !CacheTagHelper.isStandardCacheRegion(to.key)) {
				if (throwOnError)
					throw new ApplicationException("The cache region " + to.key + " does not exist.");
				return null;
			}
			CacheConfig config = to.config != null ? to.config : defaults;
			// computeIfAbsent makes two callers racing to create the same region share one Region;
			// the config is used only if this call creates it.
			r = regions.computeIfAbsent(name, n -> new Region(n, config));
		}
		return r;
	}

	public Object get(CacheTO to, boolean throwOnError) {
		Region r = region(to, throwOnError);
		if (r == null)
			return null;
		long now = System.currentTimeMillis();
		synchronized (r) {
			Element e = r.live(to.id, now);
			// A quiet get changes no counters and leaves lastAccess alone, so it does not extend
			// idle time, though the map's get still moves it in LRU order.
			if (to.getQuiet)
				return e == null ? null : e.value;
			if (e == null) {
				r.misses++;
				return null;
			}
			r.hits++;
			e.hits++;
			// Updating lastAccess restarts the idle clock.
			e.lastAccess = now;
			return e.value;
		}
	}

	public void put(CacheTO to, boolean throwOnError) {
		Region r = region(to, throwOnError);
		if (r == null)
			return;
		synchronized (r) {
			// A put over an existing id replaces it, restarting its created time and hit count;
			// the new entry sits at the young end, so with a limit of at least 1 eviction removes
			// others.
			r.elements.put(to.id, new Element(to.value, System.currentTimeMillis(), to.timeSpan, to.idleTime));
			r.evict();
		}
	}

	/**
	 * TIMESPAN and IDLETIME are the effective limits, so an element stored with -1 shows the
	 * region's setting.
	 */
	private static Struct metadata(Region r, Element e) {
		Struct m = new Struct();
		m.put("HITCOUNT", e.hits);
		m.put("CREATEDTIME", new Date(e.created));
		m.put("LASTHIT", new Date(e.lastAccess));
		m.put("TIMESPAN", r.timeSpan(e));
		m.put("IDLETIME", r.idleTime(e));
		m.put("SIZE", CacheTagHelper.getSerializedSize(e.value));
		return m;
	}

	public Map getMetadata(CacheTO to) {
		// throwOnError is false, so an unknown non-standard region yields an empty struct; an
		// absent or expired id still gets the region's counters.
		Region r = region(to, false);
		if (r == null)
			return new Struct();
		synchronized (r) {
			Element e = r.live(to.id, System.currentTimeMillis());
			Struct m = e == null ? new Struct() : metadata(r, e);
			m.put("CACHE_HITCOUNT", r.hits);
			m.put("CACHE_MISSCOUNT", r.misses);
			return m;
		}
	}

	public Object getCache(String app, String objType, String region) {
		CacheTO to = new CacheTO();
		to.setAppname(app);
		to.setObjecttype(objType);
		to.setKey(region);
		// Returns the Region object itself, creating a standard region if needed, or null for an
		// unknown non-standard one.
		return region(to, false);
	}

	public List getAllCacheIds(CacheTO to, boolean accurate) {
		Region r = region(to, false);
		if (r == null)
			return new ArrayList();
		synchronized (r) {
			// Without accurate, ids of expired elements not yet dropped are listed too.
			if (accurate)
				r.purge(System.currentTimeMillis());
			return new ArrayList<Object>(r.elements.keySet());
		}
	}

	public boolean remove(CacheTO to) {
		Region r = region(to, false);
		if (r == null)
			return false;
		synchronized (r) {
			if (to.id == null) {
				// A null id empties the whole region and reports true even if it was already
				// empty.
				r.elements.clear();
				return true;
			}
			if (to.exact)
				return r.elements.remove(to.id) != null;
			Pattern criteria;
			try {
				// A non-exact id becomes a regular expression matched against the whole string
				// form of each key; an invalid pattern removes nothing and returns false,
				// otherwise true when at least one key matched.
				criteria = Pattern.compile(CacheTagHelper.createMatchCriteria(String.valueOf(to.id)));
			} catch (PatternSyntaxException e) {
				return false;
			}
			return r.elements.keySet().removeIf(k -> criteria.matcher(String.valueOf(k)).matches());
		}
	}

	private List elementsMetadata(String app, String objType) {
		List list = new ArrayList();
		// A plain map lookup, so this never creates a region; a missing one gives an empty list.
		Region r = regions.get(regionName(null, app, objType));
		if (r != null) {
			synchronized (r) {
				r.purge(System.currentTimeMillis());
				for (Map.Entry<Object, Element> e : r.elements.entrySet()) {
					Struct m = metadata(r, e.getValue());
					m.put("ID", e.getKey());
					list.add(m);
				}
			}
		}
		return list;
	}

	public List getObjectCacheMetadata(String app) {
		return elementsMetadata(app, "OBJECT");
	}

	public List getTemplateCacheMetadata(String app) {
		return elementsMetadata(app, "TEMPLATE");
	}

	/** The regions a properties call is about: the named one, or the OBJECT and TEMPLATE regions. */
	private List<Region> targets(String region) {
		List<Region> list = new ArrayList<Region>();
		// A null region means the OBJECT and TEMPLATE standard regions; a named region is looked
		// up once. region is called with throwOnError, so an unknown region throws before any
		// setting changes.
		for (String objType : region == null ? new String[] {"OBJECT", "TEMPLATE"} : new String[] {"OBJECT"}) {
			CacheTO to = new CacheTO();
			to.setAppname(CacheTagHelper.getCurrentApplicationName());
			to.setObjecttype(objType);
			to.setKey(region);
			list.add(region(to, true));
		}
		return list;
	}

	private static void apply(Region r, Map properties) {
		// Copying into a case-insensitive table lets keys such as timeToLiveSeconds match; absent
		// keys leave the setting as it is, and a value like 90.7 becomes 90 through the long cast.
		Map p = new CaseInsensitiveHashtable(properties);
		synchronized (r) {
			if (p.containsKey("TIMETOLIVESECONDS"))
				r.timeToLive = (long) Cast._double(p.get("TIMETOLIVESECONDS"));
			if (p.containsKey("TIMETOIDLESECONDS"))
				r.timeToIdle = (long) Cast._double(p.get("TIMETOIDLESECONDS"));
			if (p.containsKey("ETERNAL"))
				r.eternal = Cast._boolean(p.get("ETERNAL"));
			if (p.containsKey("MAXELEMENTSINMEMORY"))
				r.maxElements = Cast._int(p.get("MAXELEMENTSINMEMORY"));
			// Trimming right away makes a lowered MAXELEMENTSINMEMORY take effect without waiting
			// for a put.
			r.evict();
		}
	}

	public void setCacheProperties(Map properties, String region) {
		for (Region r : targets(region))
			apply(r, properties);
	}

	public List getCacheProperties(String region) {
		List list = new ArrayList();
		String app = appName != null ? appName : CacheTagHelper.getCurrentApplicationName();
		for (Region r : targets(region)) {
			Struct s = new Struct();
			synchronized (r) {
				s.put("NAME", CacheTagHelper.getTrimmedCacheName(r.name, app));
				s.put("TIMETOLIVESECONDS", r.timeToLive);
				s.put("TIMETOIDLESECONDS", r.timeToIdle);
				s.put("ETERNAL", r.eternal);
				s.put("MAXELEMENTSINMEMORY", r.maxElements);
			}
			list.add(s);
		}
		return list;
	}

	/**
	 * One entry (NAME, ELEMENTCOUNT, HITCOUNT, MISSCOUNT) per region that monitoring shows. The
	 * server-wide cache takes each region's application from its name; an application's own
	 * cache counts as configured by a file.
	 */
	public ArrayList getAllCacheMetadataForMonitoring(boolean server) {
		ArrayList list = new ArrayList();
		for (Region r : regions.values()) {
			String app = appName;
			if (app == null) {
				// A name of the form servercache___app___region splits into three parts with the
				// application at index 1; fewer than three parts give no application.
				String[] parts = r.name.split("___");
				app = parts.length > 2 ? parts[1] : null;
			}
			if (CacheTagHelper.skipRegionForMonitoring(r.name, appName, app, server))
				continue;
			Struct m = new Struct();
			m.put("NAME", CacheTagHelper.getRegionNameForMonitoring(r.name, app, this, server));
			synchronized (r) {
				// Purging first keeps expired elements out of ELEMENTCOUNT.
				r.purge(System.currentTimeMillis());
				m.put("ELEMENTCOUNT", r.elements.size());
				m.put("HITCOUNT", r.hits);
				m.put("MISSCOUNT", r.misses);
			}
			list.add(m);
		}
		return list;
	}

	public boolean isApplicationSpecificCache() {
		return appName != null;
	}

	public void clearCache(String objType) {
		String type = objType.toUpperCase();
		for (Region r : regions.values()) {
			// A region is cleared when its whole name, or its last part after ___, equals the
			// upper-cased type; the region itself stays.
			if (r.name.equals(type) || r.name.endsWith("___" + type)) {
				synchronized (r) {
					r.elements.clear();
				}
			}
		}
	}

	public void createCache(String region, String objType, CacheConfig config, Map properties) {
		String name = regionName(region, CacheTagHelper.getCurrentApplicationName(), objType);
		// An existing region is kept with its current settings, but the given properties are
		// applied to it either way.
		Region r = regions.computeIfAbsent(name, n -> new Region(n, config != null ? config : defaults));
		if (properties != null)
			apply(r, properties);
	}
}
