/*
 * Static helpers that sit between the cache tag and cache functions and the GenericCache returned
 * by GenericCacheFactory. Many methods fill a CacheTO with the current application name, an object
 * type (OBJECT, TEMPLATE or QUERY), an ID and a region, then hand it to the cache's get, put,
 * remove or metadata calls. Template hits are replayed onto the servlet response, rendered
 * template bodies are stored after the tag runs, and object IDs pass through validateID before any
 * lookup. Other groups build and trim region names, read and write server and application property
 * files in privileged blocks, create JCS cluster tables through the datasource named by the shared
 * static JCSDSNNAME, and turn Base64 strings back into objects through bounded serial filters. The
 * application name comes from the current FusionContext, so it is null whenever none is current.
 */
package coldfusion.tagext.io.cache;

import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.MetadataUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.StringFunc;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.BoundedStreamFilter;
import coldfusion.server.SerialFilterApi;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.CFDataSource;
import coldfusion.sql.CacheDetails;
import coldfusion.sql.DataSourceFactory;
import coldfusion.sql.QueryDetails;
import coldfusion.tagext.io.cache.ehcache.EHcachePageInfo;
import coldfusion.util.CaseInsensitiveHashtable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * These methods are called by CacheTag and also by the CACHE tag and CACHE functions
 */
public class CacheTagHelper implements CachingConstants
{
	/**
	 * Datasource name used by the JCS cluster table helpers; setJCSClusterDsnName swaps it and
	 * puts the old value back if table creation fails, and isJCSClusterTablesCreated reloads it
	 * from the runtime service every time it runs.
	 */
	public static String JCSDSNNAME;
	private static final String CACHE_SOURCE = "cache";
	/**
	 * Upper limit, in decoded bytes, for a cache ID that stringToCacheId will try to deserialize;
	 * a longer ID is logged and kept as the raw string.
	 */
	private static final int MAX_CACHE_ID_BYTES = 1024;
	private static final String CACHE_ID_SOURCE = "cache ID";

	/**
	 * Java serial-filter pattern: each listed class is admitted and the trailing "!*" rejects
	 * every other class, so a decoded cache ID graph may hold only these scalar and date types.
	 */
	static final String CACHE_ID_PATTERN = "java.lang.String;java.lang.Number;java.lang.Byte;java.lang.Short;java.lang.Integer;java.lang.Long;java.lang.Float;java.lang.Double;java.lang.Boolean;java.lang.Character;java.math.BigInteger;java.math.BigDecimal;java.util.Date;coldfusion.runtime.OleDateTimeWrapper;!*";

/********************************* Cache Tag Methods **********************************************************/

	/**
     * check if the same URL already exists in the template Cache
     */
	static boolean checkFromTemplateCache(CacheTag tag)
	{
		// Looks up the current URL in the template cache and returns whether the tag must still
		// evaluate its body. A String hit is written to the page writer; an EHcachePageInfo hit is
		// replayed onto the response with status, headers and content. Any exception while writing
		// returns true, so the page is rendered as if nothing were cached.
		boolean evaluate    = true;
		GenericCache templateCache = GenericCacheFactory.getCache();
		CacheTO cacheTO = new CacheTO();
		cacheTO.setAppname(tag. getAppName());
		cacheTO.setObjecttype("TEMPLATE");
		cacheTO.setId(tag.getKey());
		cacheTO.setKey(tag.getCacheKey());
		Object cacheval = templateCache.get(cacheTO, false); 
		if ( cacheval != null) {
		    try {
		        if (cacheval instanceof String){
		            tag.getPageWriter().write((String) cacheval);
		        } else if (cacheval instanceof EHcachePageInfo) {
		            CacheTagHelper.writeResponse(tag.getRequest(), tag.getResponse(), (EHcachePageInfo) cacheval);		         
		            // Clearing after the replay discards whatever the tag's writer had buffered up
		            // to that point.
		            tag.getOut().clear();
		        }
			}catch (Exception e){
				// in case of an exception disregard the cached content
				return true;
			}
			// Reached only when a value was found and writing it did not throw.
			evaluate = false;
		}
		return evaluate;
	}

    /* add the already created page to the response object */

    private static void writeResponse(final HttpServletRequest request, final HttpServletResponse response, final EHcachePageInfo pageInfo)
        throws Exception
    {

        // Status and content type are set first and the headers before the content, because once
        // the servlet response starts committing body bytes, later status or header changes are
        // ignored.
        setStatus(response, pageInfo);

        setContentType(response, pageInfo);

        setHeaders(pageInfo, response);

        writeContent(request, response, pageInfo);

    }


    /**
     * True when any Accept-Encoding header value contains "gzip" as a substring, so "gzip,
     * deflate" matches.
     */
    private static boolean acceptsGzipEncoding(HttpServletRequest request)
    {
        return acceptsEncoding(request, "gzip");
    }

    private static boolean acceptsEncoding(final HttpServletRequest request, final String name)
    {
        return headerContains(request, "Accept-Encoding", name);
    }

    private static boolean headerContains(final HttpServletRequest request, final String header, final String value)
    {

        // Each value of a possibly repeated header is tested on its own with a plain,
        // case-sensitive substring check; when the header is absent the servlet API gives an empty
        // enumeration and the result is false.
        Enumeration accepted = request.getHeaders(header);
        while (accepted.hasMoreElements()) {
            String headerValue = (String) accepted.nextElement();
            if (headerValue.indexOf(value) != -1) {
                return true;
            }
        }
        return false;
    }

    private static void setStatus(final HttpServletResponse response, final EHcachePageInfo pageInfo)
    {
        response.setStatus(pageInfo.getStatusCode());
    }

    private static void setHeaders(final EHcachePageInfo pageInfo, final HttpServletResponse response)
    {

        // Each stored header is a two-element String array, name at index 0 and value at index 1;
        // addHeader keeps repeated names instead of replacing earlier ones.
        Collection headers = pageInfo.getHeaders();
        int header = 0;
        int value = 1;
        //Iterate through the Collection of headers set them in the response
        for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
            String[] headerPair = (String[]) iterator.next();
            response.addHeader(headerPair[header], headerPair[value]);
        }

    }

    private static void setContentType(final HttpServletResponse response, final EHcachePageInfo pageInfo)
    {
        response.setContentType(pageInfo.getContentType());
    }

    private static void writeContent(final HttpServletRequest request, final HttpServletResponse response, final EHcachePageInfo pageInfo)
            throws Exception 
    {

    	// The body bytes are written by the caching service, which receives the request as well as
    	// the response.
    	ServiceFactory.getCachingService().writeContent(request, response, pageInfo);
        
    }

   

	/** add the already created page body to the cache and write it to the output
	 */

	static void addToTemplateCache(CacheTag tag)
	{
		
		// Stores the tag's rendered body in the template cache and writes it to the output. The
		// body comes from the tag's BodyContent, falling back to mobileContent when there is none;
		// when both are null nothing is cached or written. Whitespace is stripped before caching
		// when the tag asks for it, so the same stripped text is both stored and printed.
		String body = null;
		BodyContent bodyContent = tag.getBodyContent (); 
		if(bodyContent != null)
		{
			body = bodyContent.getString();
		}
		if (body == null)
		    body = tag.mobileContent;
		if (body != null)
		{ 
			try {
				GenericCache templateCache = GenericCacheFactory.getCache();
				if(tag.getStripWhiteSpace())
				{
					body = CacheTagHelper.stripWhiteSpaces(body);
				}
				CacheTO transferObj = new CacheTO(tag, "TEMPLATE", body);
				// The put never throws on cache errors, and any exception while building or
				// storing the entry is swallowed, so a cache failure never keeps the body from the
				// page.
				templateCache.put(transferObj, false);
			}catch (Exception e){
			} finally {
				// write the content again as the cache may have cleaned it !!
				try{
					tag.getOut().print(body); 
				}catch(IOException e){
		    	}
			}
		}

	}
	
	
	
	

/************************** Cache_PUT functional methods *******************************************/	

	/** add the value to the server cache **/
	public static void addToObjectCache(Object id, Object value, String key, Object timeSpan, Object idleTime, boolean throwOnError )
	{
		// parse the time
		long timeSpanLong = 0;
		// Converts the timespan and idle time from days to seconds before storing. For example,
		// 0.5 gives 0.5 × 86400 = 43200 and "1" gives 86400. A null or non-numeric value raises
		// IllegalArgumentException naming the attribute, and both values are checked before
		// anything reaches the cache.
		try {
			if(timeSpan == null)
			{
				throw new CacheExceptions.IllegalArgumentException("timespan", timeSpan);
			}
			if(timeSpan instanceof String && 
				((String)timeSpan).trim().equals(""))
			{
				// A blank value is passed on as -1 rather than rejected.
				timeSpanLong = -1;
			}
			else{
				// The cast truncates toward zero, so 0.00001 days (0.864 seconds) becomes 0.
				timeSpanLong = (long)(Cast._double(timeSpan) * (24 * 60 * 60));
			}
		}catch(Exception e){
			throw new CacheExceptions.IllegalArgumentException("timespan", timeSpan);
		}
		long idleTimeLong = 0;
		try {
			if(idleTime == null)
			{
				throw new CacheExceptions.IllegalArgumentException("idletime", idleTime);
			}
			if(idleTime instanceof String && 
				((String)idleTime).trim().equals(""))
			{
				idleTimeLong = -1;
			}
			else{
				idleTimeLong = (long)(Cast._double(idleTime) * (24 * 60 * 60));
			}
		}catch(Exception e){
			throw new CacheExceptions.IllegalArgumentException("idletime", idleTime);
		}
		// Failures in ID validation are reported under the name "CACHEPUT function".
		addToObjectCacheIntr(id, value, key, timeSpanLong, idleTimeLong, "CACHEPUT function", throwOnError);
	}	
    
	
	private static void addToObjectCacheIntr(Object id, Object value, String key, long timeSpan, long idleTime, String name, boolean throwOnError) 
	{
		// The ID is normalised before the transfer object is built; the application name stays
		// null when there is no current FusionContext.
		id = validateID(id, name);
		FusionContext current = FusionContext.getCurrent();
		String appName = null;
		if ( current != null){
			appName = current.getApplicationName();
		}
		GenericCache templateCache = GenericCacheFactory.getCache();
		CacheTO cacheTO = new CacheTO(appName, "OBJECT", id, value, timeSpan, idleTime,  key, false, null);
		templateCache.put(cacheTO, throwOnError);
	}

    /** add value to cache with attributes of ID. idled etc. */
	public static void addToObjectCache(CacheTag tag)
	{
		// Passes the tag's timespan and idle time on unchanged, without the day-to-second
		// conversion that the function variant applies, and never asks the put to throw.
		addToObjectCacheIntr(tag.getCacheid(), tag.getValue(), tag.getCacheKey(), tag.getTimespanForCache(), tag.getIdleTime(), "CFCACHE tag", false);
	}
	
	/*********************** CACHE_GET************************************/

	public static Object getFromCache(Object id, String objectType, String funcName, String key, boolean throwErorr)
	{
		// Same lookup with getMetadata false.
		return getFromCache(id, objectType, funcName, key, throwErorr, false);
	}

	public static Object getFromCache(Object id, String objectType, String funcName, String key, boolean throwErorr, boolean getMetadata)
	{
		// Reads one entry for the current application. Because the ID goes through validateID, "
		// key " and "key" address the same entry. throwErorr is handed to the cache's get
		// unchanged.
		id = validateID(id, funcName);
		GenericCache objCache = GenericCacheFactory.getCache();
		CacheTO cacheTO = new CacheTO();
		cacheTO.setAppname(getCurrentApplicationName());
		cacheTO.setObjecttype(objectType);
		cacheTO.setId(id);
		cacheTO.setKey(key);
		return objCache.get(cacheTO, throwErorr);
	}


	 public static String getCurrentApplicationName() {
				String appName = null;
			// Returns null when no FusionContext is current or it has no application name; callers
			// put this null straight into CacheTO as the application.
			FusionContext current = FusionContext.getCurrent();
			if (current != null) {
				appName = current.getApplicationName();
			}
			
			return appName;
		 
		 
	  }
	
	
	/** CacheGetMetadata**/
	public static Map getCacheMetadata(Object id, String key)
	{
		// Defaults the object type to OBJECT.
		return getCacheMetadata(id, key, "OBJECT");
	}

	
	/** CacheGetMetadata
	 * objType can be null.
	 */
	public static Map getCacheMetadata(Object id, String region, String objType)
	{
		// objType is trimmed and uppercased before validation, and a null objType skips it.
		// OBJECT, TEMPLATE and QUERY pass. An empty string passes only when a region is given, so
		// ("", "myRegion") is accepted and ("", null) is rejected. Anything else, such as "FOO",
		// is rejected.
		if(objType != null)
		{
			objType = objType.trim().toUpperCase();
			if(!"OBJECT".equalsIgnoreCase(objType) &&
			   !"TEMPLATE".equalsIgnoreCase(objType) &&
			   !"QUERY".equalsIgnoreCase(objType) &&
			   (region == null || !objType.equals("")))
            	CacheExceptions.throwInvalidAttributeException("OBJECTTYPE", objType, "CACHEGETMETADATA function");
		}
		id = validateID(id, "CACHEGETMETADATA function");
		GenericCache templateCache = GenericCacheFactory.getCache();
		CacheTO cacheTO = new CacheTO();
		cacheTO.setAppname(getCurrentApplicationName());
		cacheTO.setObjecttype(objType);
		cacheTO.setId(id);
		cacheTO.setKey(region);
		return  templateCache.getMetadata(cacheTO);
	}
	
	public static Object getCacheSession(String objType,boolean isKey)
	{   
		GenericCache cache = GenericCacheFactory.getCache();
		// With isKey false, objType is a type looked up for the current application and must be
		// OBJECT or TEMPLATE, or null. With isKey true, the same argument goes unvalidated as the
		// third getCache argument, with no application or type.
		if(!isKey)
		{
			if(objType != null)
			{
				objType = objType.trim().toUpperCase();
				if(!"OBJECT".equalsIgnoreCase(objType) &&
				   !"TEMPLATE".equalsIgnoreCase(objType)) 
	            	CacheExceptions.throwInvalidAttributeException("OBJECTTYPE", objType, "CACHEGETSESSION function");
			}
			return cache.getCache(getCurrentApplicationName(), objType, null);
		}else {
			return cache.getCache(null, null, objType);
		}
	}

	/**
	 * CacheGetMetadata for Template cache only
	 */
	public static Map getTemplateCacheMetadata(CacheTag tag)
	{
		
		GenericCache templateCache = GenericCacheFactory.getCache();
		// The transfer object is built from the tag with TEMPLATE type and no value, so metadata
		// is found by the tag's own key and region.
		CacheTO cacheTO = new CacheTO(tag, "TEMPLATE", null);
		return  templateCache.getMetadata(cacheTO);
	}

	public static List getAllCacheIds(String type, String key, boolean accurate)
	{
		// Lists the IDs of the given type and region for the current application; accurate is
		// passed to the cache unchanged.
		GenericCache objCache = GenericCacheFactory.getCache();
		CacheTO cacheTO = new CacheTO();
		cacheTO.setKey(key);
		cacheTO.setAppname(getCurrentApplicationName());
		cacheTO.setObjecttype(type);
		return objCache.getAllCacheIds(cacheTO, accurate);
	}

    /** Function to perform stripWhiteSpace() on each HTML body **/

	public static String stripWhiteSpaces(String body)
	{
		// collapse each run of two or more newlines, carriage returns or tabs into a single carriage return
		body = StringFunc.REReplace(body , "[\n\r\t]{2,}", "\r" ,"ALL", true);
		return body;
	}

    /** Function to remove the given cache id(s) from the object cache
     * or the given expired URL(s) from the template cache
     */
	static void deleteFromCache(CacheTag tag)
	{
		// A flush that names both an expireURL and an ID is rejected. With an ID, object entries
		// are removed with exact matching. Otherwise the template cache is flushed by expireURL
		// with exact matching off, even when expireURL is null.
		if(tag.getExpireURL() != null && 
		tag.getCacheid() != null)
		{
			CacheExceptions.throwExpireUrlIdDefinedException("FLUSH");
		}
		if(tag.getCacheid() != null)  
		{
			deleteFromObjectCache(tag.getCacheid(), tag.isThrowOnError(), null, tag.getCacheKey(), true);
		}else{
			deleteFromTemplateCache(tag);
		}
	}
	
	
	
	private static void deleteFromTemplateCache(CacheTag tag)
	{
		   CacheTO cacheTO = new CacheTO();
		   cacheTO.setAppname(tag.getAppName());
		   cacheTO.setObjecttype("TEMPLATE");
		   cacheTO.setId(tag.getExpireURL());
		   cacheTO.setKey(tag.getCacheKey());
		   // Exact is off, so the expireURL goes to the cache for non-exact matching rather than
		   // as one literal key.
		   cacheTO.setExact(false);
		   GenericCache templateCache = GenericCacheFactory.getCache();
		   templateCache.remove(cacheTO);
	}
	
	/** function to delete the given ids from the cache, or all the object cache when id is null.
	 * Preceding and trailing spaces in string ids are ignored */
	
	public static void deleteFromObjectCache(Object id,  boolean throwError, String functionName, String key, boolean exact)
	{
		// Removes object entries for the current application. A String is split on commas and each
		// part trimmed: "a, b,,c" gives "a", "b", "" and "c", and the empty part throws when
		// throwError is set and is skipped otherwise. A List may mix Strings and QueryDetails;
		// other element types are ignored. IDs that fail to remove are gathered and reported
		// together after the loop, so every ID is still tried first.
		GenericCache objCache = GenericCacheFactory.getCache();
		if(id != null)
		{
			StringBuilder failedIDs = new StringBuilder();
			Object temp = null;
			if(id instanceof String)
			{
				String[] ids = ((String)id).split(",");
				for(int i=0; i<ids.length; i++)
				{
					removeStringId(ids[i].trim(), throwError, functionName, key, exact, objCache, failedIDs);
				}
				if(throwError && failedIDs.length() != 0)
				{
					CacheExceptions.throwNotRemovedIDException(failedIDs.toString());
				}
			}
			else if(id instanceof List)
			{
				List idList = (List)id;
				for(int i=0; i<idList.size(); i++)
				{
					temp = idList.get(i);
					if(temp instanceof String)
					{
						removeStringId(((String)temp).trim(), throwError, functionName, key, exact, objCache, failedIDs);
					}else if(temp instanceof QueryDetails)
					{
						removeQueryDetailsId(temp,key,exact,objCache,failedIDs);
					}
				}
				if(throwError && failedIDs.length() != 0)
				{
					CacheExceptions.throwNotRemovedIDException(failedIDs.toString());
				}
			}
			else if(id instanceof QueryDetails)
			{
				// A single QueryDetails is removed with no failure list, so a failed removal goes
				// unreported.
				removeQueryDetailsId(id, key, exact, objCache, null);
			}
			else{
				CacheExceptions.throwInvalidAttributeException("ID", id.toString(), functionName);
			}
		}
		else{
		    // A null ID clears the whole OBJECT cache of the current application with exact
		    // matching.
		    CacheTO cacheTO = new CacheTO();
		    cacheTO.setAppname(getCurrentApplicationName());
		    cacheTO.setObjecttype("OBJECT");
		    cacheTO.setId(null);
		    cacheTO.setExact(true);
		    objCache.remove(cacheTO);
		}
	}

	
	
	
	public static void removeQueryDetailsId(Object id, String key, boolean exact, GenericCache objCache, StringBuilder failedIDs)
	{
		// Removes one QUERY entry. When failedIDs is null, failures are silent. Otherwise the ID
		// is appended comma-separated, so "a" then "b" gives "a,b".
		CacheTO cacheTO = new CacheTO();
		cacheTO.setKey(key);
		cacheTO.setAppname(getCurrentApplicationName());
		cacheTO.setObjecttype("QUERY");
		cacheTO.setId(id);
		cacheTO.setExact(exact);
		if(!objCache.remove(cacheTO) && failedIDs != null)
		{
			failedIDs.append(failedIDs.length() == 0 ? "" : ",").append(cacheTO.id);
		}	
	}
	
	public static void removeStringId(String id, boolean throwError, String functionName, String key, boolean exact, GenericCache objCache, StringBuilder failedIDs)
	{
		// Removes one OBJECT entry; failedIDs must not be null because a failure is appended
		// without a check. An empty id throws when throwError is set and is ignored otherwise.
		if (id != null && !id.equals("")) {
			CacheTO cacheTO = new CacheTO();
			cacheTO.setKey(key);
			cacheTO.setAppname(getCurrentApplicationName());
			cacheTO.setObjecttype("OBJECT");
			cacheTO.setId(id);
			cacheTO.setExact(exact);
			if(!objCache.remove(cacheTO)) {
				failedIDs.append(failedIDs.length() == 0 ? "" : ",").append(cacheTO.id);
			}	
		}
		else{
			if(throwError)
			{
				CacheExceptions.throwInvalidAttributeException("ID", id.toString(), functionName);
			}
		}
	}
	
	private static Object validateID(Object id, String functionName)
	{
		// Normalises a cache ID so that equal values map to one key. Null and blank strings are
		// rejected and other strings are trimmed. Numbers go through doubleValue, so 5 and 5.0
		// produce the same string, and booleans become their string form. Any other object, such
		// as QueryDetails, is returned as it is.
		if(id == null)
			CacheExceptions.throwInvalidAttributeException("ID", null, functionName);
		if(id instanceof String)
		{
			String temp = (String)id;
			if(temp.trim().equals(""))
				CacheExceptions.throwInvalidAttributeException("ID", id.toString(), functionName);
			return temp.trim();
		}
		if(id instanceof Number)
		{
			return Cast._String(((Number)id).doubleValue());
		}
		if(id instanceof Boolean)
		{
			return Cast._String(((Boolean)id).booleanValue());
		}
		return id;
	}
	
	/** function to fetch the meta data for the cache for Object cache*/
	public static List getObjectCacheMetadata(String appName)
	{
		// Object- and template-cache metadata for the named application come straight from the
		// current cache instance.
		GenericCache templateCache = GenericCacheFactory.getCache();
		return  templateCache.getObjectCacheMetadata(appName);
	}
	
	/** function to fetch the meta data for the cache for Template cache*/
	public static List getTemplateCacheMetadata(String appName)
	{
		GenericCache templateCache = GenericCacheFactory.getCache();
		return  templateCache.getTemplateCacheMetadata(appName);
	}
	
	/** function to set the properties on the cache*/
	public static void setCacheProperties(Map prop, String region)
	{
		// Properties and region are handed to the cache unchanged.
		GenericCache templateCache = GenericCacheFactory.getCache();
		templateCache.setCacheProperties(prop, region);		
	}
	
	/** function to get the properties on the cache*/
	public static List getCacheProperties(String region)
	{
		GenericCache templateCache = GenericCacheFactory.getCache();
		return templateCache.getCacheProperties(region);		
	}
	
	/** function to get all the server level cache regions
	 */
	public static List getAllServerCacheMetatdata()
	{
		return GenericCacheFactory.getAllServerCacheMetadata();
	}
	
	/** function to send the cache metadata for the given app */
	 public static List getApplicationCacheMetadata(String appName)
	 {
		 // Returns null, not an empty list, when there is no cache-manager map or the application
		 // has no entry in it. Otherwise the list has one struct holding APPNAME and
		 // CACHEREGIONLIST, the same shape getAllApplicationCacheMetadata builds for each
		 // application.
		 ArrayList result = null;
		Map<String, GenericCache> appMap = GenericCacheFactory.getCacheManagerMap();
		if(appMap != null && appMap.containsKey(appName))
    			{
			result = new ArrayList();
			GenericCache gecache = appMap.get(appName);
			ArrayList appr = gecache.getAllCacheMetadataForMonitoring(false);
		 	Struct r = new Struct();
		    r.put("APPNAME", appName);
		   	r.put("CACHEREGIONLIST", appr);
		    result.add(r);
    			}
		return result;
	 }
	
	/** function to send the cache metadata for all the apps */
	public static List getAllApplicationCacheMetadata()
	{
		// Builds one struct per cache manager in map iteration order; when the map is absent the
		// list is empty.
		ArrayList result = new ArrayList();
		Map<String, GenericCache> appMap = GenericCacheFactory.getCacheManagerMap();
		if(appMap != null)
		{
	        Iterator<Map.Entry<String, GenericCache>> i = appMap.entrySet().iterator();
	        while (i.hasNext())
	        {
	        	Map.Entry m =i.next();
	          	String appName = m.getKey().toString();
	           	GenericCache gecache = (GenericCache) m.getValue() ;
	           	ArrayList appr = gecache.getAllCacheMetadataForMonitoring(false);
	        	Struct r = new Struct();
	            r.put("APPNAME", appName);
	           	r.put("CACHEREGIONLIST", appr);
	            result.add(r);
	        }
		}
		return result;
	}
	
	/** 
	 * function to get the name of all the application level cache manager maps. 
	 */
	public static List getAllApplicationList()
	{
		// Keeps only application-specific caches, drops the name "cfadmin", and sorts the names in
		// natural String order, which is case-sensitive.
		ArrayList result = new ArrayList();
		Map<String, GenericCache> appMap = GenericCacheFactory.getCacheManagerMap();
		if(appMap != null)
		{
	        Iterator<Map.Entry<String, GenericCache>> i = appMap.entrySet().iterator();
	        while (i.hasNext())
	        {
	        	Map.Entry m =i.next();
	          	String appName = m.getKey().toString();
	           	boolean isApp = ((GenericCache) m.getValue()).isApplicationSpecificCache();
	         	boolean isAdmin = "cfadmin".equals(appName) ;
	           	if(!isAdmin && isApp)
	           		result.add(appName);
	        }
		}
		Collections.sort(result);
		return result;
	}
	
	/**
	 * function to find if an object is present in a cache
	 */
	public static boolean cacheExists(Object id, String region)
	{
       // A null ID is reported as absent without touching the cache. Otherwise the OBJECT entry is
       // fetched with getQuiet set, and any non-null value counts as present.
       if(id != null)
        {
			GenericCache cache = GenericCacheFactory.getCache();
			CacheTO cacheTO = new CacheTO(CacheTagHelper.getCurrentApplicationName(), "OBJECT", id, null, -1, -1, region, false, null);
			cacheTO.getQuiet = true;
			Object obj = cache.get(cacheTO, true); 
			return obj != null;
        }
		return false;
	}
	
	
	
	//***************************cache dump functions 	 **********************************
	
	public static void purgeAllQueryCache(Map<Integer, CacheDetails> cachedQueryMap )
	{
		// Clears the QUERY region of each application cache manager, catching any Throwable per
		// cache so one failure does not stop the rest. It then clears the server-wide cache and
		// finally removes each entry listed in cachedQueryMap.
		Map<String, GenericCache> appCachemanagerMap = GenericCacheFactory.getCacheManagerMap();
		if(appCachemanagerMap != null)
		{
			Iterator<Map.Entry<String, GenericCache>> itr = appCachemanagerMap.entrySet().iterator();
			String[] cacheNames = null;
			CacheTO queryTO = new CacheTO();
			queryTO.setObjecttype("QUERY");
			queryTO.setKey("QUERY");
			GenericCache cache = null;
			while(itr.hasNext())
			{	
				Map.Entry<String,GenericCache> entry = itr.next();
				cache = entry.getValue();
				if(cache != null)
				{
				try
				{	
					//remove all the region elements
					clearQueryCache(cache);
				} 
				catch(Throwable e)
				{	
				}
				}
			}
		}
		// The server-wide clear runs outside the loop and without a catch, so an error there
		// propagates before the map entries are removed.
		clearQueryCache(GenericCacheFactory.getServerWideCache());
		remove(cachedQueryMap);
	}
	
	public static void clearCache(String region, String objType)
	{
		// Removes the region and type for the current application with non-exact matching.
		CacheTO cacheTo = new CacheTO();		
		cacheTo.setKey(region);
		cacheTo.setObjecttype(objType);
		cacheTo.setAppname(getCurrentApplicationName());
		cacheTo.setExact(false);
        GenericCacheFactory.getCache().remove(cacheTo);
	}
	
	private static void clearQueryCache(GenericCache cache)
	{
		// A null cache is ignored.
		if( cache != null)
		cache.clearCache("QUERY");
	}
	
	
	public static void remove( Map<Integer, CacheDetails> cachedQueryMap ){
		// For each CacheDetails, removes its QUERY entry from the cache manager of its own
		// application, or from the server-wide cache when that name is blank or has no manager. An
		// entry is removed only after a get finds it. A null map does nothing.
		if (cachedQueryMap != null)
		{
		String appName = getCurrentApplicationName();
		appName = appName == null? "":appName;
		Iterator<CacheDetails> itr = cachedQueryMap.values().iterator();
		GenericCache cacheMgr = null;
		while(itr.hasNext())
		{
			CacheDetails details = itr.next();
			// each entry looks up its own cache, not the one of the entry before it
			cacheMgr = null;
			if(details.getApplicationName() != null && !details.getApplicationName().equals(""))
    		{
				Map<String, GenericCache> cacheManagerMap = GenericCacheFactory.getCacheManagerMap();
				if(cacheManagerMap != null)
		    	{
    		        cacheMgr = cacheManagerMap.get(details.getApplicationName());
		    	}
			}
			if (cacheMgr == null)
			{
				cacheMgr = GenericCacheFactory.getServerWideCache();
			}				
			if (cacheMgr != null)	
    		{
				CacheTO cacheTO = new CacheTO();
	    		cacheTO.setId(details.getCacheId());
    			cacheTO.setKey(details.getCacheRegion());
    			cacheTO.setObjecttype("QUERY");
    			cacheTO.setAppname(details.getApplicationName());
        		if (null != cacheMgr.get(cacheTO, false)) 
        		    cacheMgr.remove(cacheTO);
        	}   
		}
		}
	}

	
	 public static String getCacheKey(String region, String appName, String objType, String configFilePath) {      
	     // Builds the region name used for storage. The application name falls back from the
	     // argument to the context's application name, then to its cacheConfig application name,
	     // then to "". Standard regions are uppercased and, for a server-wide cache (no config
	     // file), prefixed with the application: ("query", "shop") gives "shopQUERY", and "QUERY"
	     // when there is a config file. A custom region is returned untouched. With no region,
	     // objType is used the same way and must not be null.
	     FusionContext context = FusionContext.getCurrent();
	     
	     if (appName == null && context != null) { 
	       appName = context.getApplicationName();
	       if (appName == null && context.cacheConfig != null)
	     	  appName = context.cacheConfig.applicationName;
	     }
	 	    
	     appName = (appName != null) ? appName : "";
	     
	     if (region != null) {
	        if (isStandardCacheRegion(region)) {
	          region = region.toUpperCase();

	          if (!isApplicationSpecificCache(configFilePath))
	            region = appName + region;
	        }
	        return region;
	     }
	     else {
	          if (isApplicationSpecificCache(configFilePath))
		    return  objType.toUpperCase();
	          else
                return appName + objType.toUpperCase();
	     }

	 }

	 public static String getCacheKey2(String region, String appName, String objType, String configFilePath) {      
	     // Resolves the application name as getCacheKey does, but server-wide names take the
	     // separator form: ("Query", "shop") with no config file gives
	     // "servercache___shop___QUERY", and with no application "servercache___QUERY".
	     // Application-specific and custom regions come out as in getCacheKey. getTrimmedCacheName
	     // and getRegionNameForMonitoring strip these prefixes off again.
	     FusionContext context = FusionContext.getCurrent();
	     
	     if (appName == null && context != null) { 
	       appName = context.getApplicationName();
	       if (appName == null && context.cacheConfig != null)
	     	  appName = context.cacheConfig.applicationName;
	     }
	 	    
	     appName = (appName != null) ? appName : "";
	     
	     if (region != null) {
	        if (isStandardCacheRegion(region)) {
	          region = region.toUpperCase();

	          if (!isApplicationSpecificCache(configFilePath))
	          {
                  if (appName.length()>0 ) { 
                     region = "servercache___" + appName + "___" + region;
                  } else {
               	     region = "servercache___" + region;
                  }
	          }
	        }
	        return region;
	     }
	     else {
	          if (isApplicationSpecificCache(configFilePath)) {
              return  objType.toUpperCase();
          }
          else {
                 if (appName.length()>0 ) {
                     return "servercache___" + appName + "___" + objType.toUpperCase();
                 }
                 else {
                     return "servercache___" + objType.toUpperCase();
                 }
          }
	     }

	 }

	 public static String getCacheKey(String region, String appName, String objType, boolean isApplicationSpecificCache) {      
	     
	     // Same rules as the config-path variant, but it takes the application-specific flag
	     // directly and never consults FusionContext; a null application becomes "".
	     appName = (appName != null) ? appName : "";
	     
	     if (region != null) {
	        if (isStandardCacheRegion(region)) {
	          region = region.toUpperCase();

	          if (!isApplicationSpecificCache)
	            region = appName + region;
	        }
	        return region;
	     }
	     else {
	          if (isApplicationSpecificCache)
		    return  objType.toUpperCase();
	          else
                return appName + objType.toUpperCase();
	     }

	 }
	     
	 public static boolean isApplicationSpecificCache(String configFilePath) {
		 
		 // Any non-null path, even an empty one, marks the cache as application-specific.
		 if (configFilePath != null)
			 return true;
		 else {
		 	 return false;
		 }
	 }
	 
	 public static boolean isStandardCacheRegion(String region) {
		 
		 // The four standard names match case-insensitively: "Object" and "OBJECT" are standard,
		 // "objects" is not.
		 if ((region != null) && 
		     (region.equalsIgnoreCase("Object") || region.equalsIgnoreCase("Query") || region.equalsIgnoreCase("Template") || region.equalsIgnoreCase("NOSQL_QUERY")))
	          return true;
		 else
			  return false;
	 }
	 
	 public static String resolveConfigFilePath(final String configFilePath) {

		    try {
		        // A path that exists is returned as given. Otherwise it is resolved against the
		        // current application's path: if that path ends in .cfc or .cfm and is longer than
		        // 16 characters, its last 16 characters are dropped. A leading / or \ is then
		        // removed from the config path and the two are joined with the platform separator.
		        // The joined file must exist, or the unchecked CacheConfigFileNotFoundException
		        // leaves doPrivileged unwrapped and reaches the caller. With no application scope
		        // or an empty application path, the original path comes back.
		        return (String)AccessController.doPrivileged(
		                new PrivilegedExceptionAction() {
		                    public Object run() {
		                    	String path = configFilePath;
		                        File configFile = new File(path);
		                    	if (configFile.exists())
				   			        return path;

		                        String appName = getCurrentApplicationName();
                  
		          ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);            
		                    	if (appScope != null) {
                               String baseDir = appScope.getApplicationPath();
                                if (baseDir != null && baseDir.length() > 0) {
								   
								   if ((baseDir.endsWith(".cfc")) || (baseDir.endsWith(".cfm")))
								   {
									 if (baseDir.length() > 16)
								        baseDir = baseDir.substring(0,baseDir.length() - 16);
								   }
								   
										   // strip a leading separator from the relative path
										   if(path.startsWith("/") || path.startsWith("\\")){
											   path = path.substring(1, path.length());
										   }
									   	
									        String resolvedPath = baseDir + File.separator + path;
											 configFile = new File(resolvedPath);
                                        if (configFile.exists())
										   return resolvedPath;
                                        else {
                                            throw new CacheExceptions.CacheConfigFileNotFoundException(path);
										}
		                               }
		                    	}
		                        return path;
		                    }
		                });
		    }catch (PrivilegedActionException e) {
                // Only checked exceptions arrive here, wrapped by doPrivileged; they are logged
                // and the path is returned unchanged.
                CFLogs.APPLICATION_LOG.error("Error reading application level properties from file : "+configFilePath, e);
                return configFilePath;
		    }
	 }
	 

	public static String createMatchCriteria(String criteria) {
		// Turns a wildcard criteria into a regular expression. Each + or ? first becomes
		// "_query_", then each * becomes ".*", so "user*?" becomes "user*_query_" and then
		// "user.*_query_".
		criteria = StringFunc.REReplace(criteria, "([+?])", "_query_","ALL", true);
		criteria = StringFunc.Replace(criteria, "*", ".*","ALL");
		return criteria;
	  }
	 
	/**
     * Builds the key used for storage by replacing '/' with '_'
     * @return String
     */
	
    public static String calculateKeyHash(Object key) {
    	
    	// The key must be a String or the cast fails; "a/b/c" becomes "a_b_c".
    	return ((String)key).replaceAll("/", "_");
    }

    public static long getSerializedSize(Object obj) {

    	// Estimates stored size in bytes, and non-serializable values count as 0. A String counts
    	// its bytes in the platform default charset, so "héllo" is 6 in UTF-8 and 5 in Latin-1.
    	// Long counts 8 and Integer 4 without serializing. Anything else is written with Java
    	// serialization and measured, stream header and class descriptors included. If writing
    	// fails, the caching service's own estimate is used, or 0 if that throws too.
    	if(!isSerializable(obj))
    		return 0L;
    	
    	if (obj instanceof String)
    		return ((String) obj).getBytes().length;
    	
    	if (obj instanceof Long)
    		return 8;
    	
    	if (obj instanceof Integer)
    		return 4;
    	
    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
    	ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(bout);
           
            oos.writeObject(obj);
            
            return bout.size();
        } 
        catch (IOException e) {
        	
            // this means that the serialization failed
            // or maybe the obj is not serializable
            // or maybe the obj has a bad readResolve method
        	
            try {
                return ServiceFactory.getCachingService().getObjectSize(obj);
            }
            catch (Throwable t) {
                CFLogs.APPLICATION_LOG.error(t);
                return 0L;
            }
        }
        finally {
        	// Closing is best effort and never changes the size already returned.
        	try {
        		if (oos != null)
        			oos.close();
        	}
        	catch (Exception ff) {
        		
        	}
        }
    }

    public static final boolean isSerializable(Object value) { 

    	// Null counts as serializable, both as key and as value.
    	return (isKeySerializable(value) && ((value instanceof Serializable) || (value == null))); 
    }
    
    public static final boolean isKeySerializable(Object key) {
    	
    	return ((key instanceof Serializable) || (key == null));
    }


	/**
	 * Set JCS cluster dsn name and create the tables for it.
	 * This function is a wrapper over createTablesForJCSCluster
	 * @param dsn the datasource name
	 * @param override whether to create the tables even if they already exist
	 * @throws Exception
	 */
	public static void setJCSClusterDsnName(String dsn, boolean override) throws Exception
	{
		// Keeps the previous name, so a failed table creation leaves JCSDSNNAME as it was and the
		// exception is rethrown after logging; the cache is reset only after a successful
		// creation, so it picks up the new datasource.
		String temp = JCSDSNNAME;
		JCSDSNNAME = dsn;
		try
		{
			createTablesForJCSCluster(override);
		}
		catch(Exception e)
		{
			JCSDSNNAME = temp;
			CFLogs.APPLICATION_LOG.error(e);
			throw e;
		}
		// if success the update the cache classes for loading the changed property.
		GenericCacheFactory.resetCache(1);
	}

	/**
	 * create tables for JCS cluser
	 * @throws Exception
	 */
	public static void createTablesForJCSCluster(boolean override) throws Exception
	{
		// Check for existance of tables.
		if(!override && isJCSClusterTablesCreated())
		{
			// Reached only without override, when isJCSClusterTablesCreated can query the table;
			// that check also reloads JCSDSNNAME from the runtime service first.
			return;
		}
		CFDataSource datasource = getDatasource();
		Connection con = datasource.getConnection();
		// Each statement runs on its own and a failing one is only logged, so dropping a table
		// that does not exist does not stop the CREATE that follows; the connection and statement
		// are closed together when the block ends.
		String[] commands = {
				//delete existing JCS_STORE table
				"drop TABLE JCS_STORE;",
				//create JCS_STORE table
				"CREATE TABLE JCS_STORE( CACHE_KEY VARCHAR(250) NOT NULL, REGION VARCHAR(250) NOT NULL, ELEMENT  BLOB, CREATE_TIME   DATETIME, CREATE_TIME_SECONDS         BIGINT, MAX_LIFE_SECONDS  BIGINT, SYSTEM_EXPIRE_TIME_SECONDS  BIGINT,UPDATE_TIME_SECONDS  BIGINT, IS_ETERNAL  CHAR(1), PRIMARY KEY (CACHE_KEY, REGION));",
				"alter table JCS_STORE MAX_ROWS = 10000000;",
				"alter table JCS_STORE AVG_ROW_LENGTH = 2100;",
				"create index JCS_STORE_DELETE_IDX on JCS_STORE (SYSTEM_EXPIRE_TIME_SECONDS,IS_ETERNAL,REGION);"};

		try (con; Statement st = con.createStatement()) {
			for (String cmd : commands) {
				try {
					st.executeUpdate(cmd);
				} catch (Exception e) {
					CFLogs.SERVER_LOG.error(e);
				}
			}
		}
	}

	private static CFDataSource getDatasource() throws Exception{
		//Get datasource instance
		Class paramclass[] = new Class[1];
		paramclass[0]= String.class; 
		// getDataSource(String) is looked up as a declared method on the runtime class of the
		// DataSourceFactory instance, made accessible, and invoked with JCSDSNNAME; a missing
		// method or failing call reaches the caller as a reflection exception.
		Method m = DataSourceFactory.getInstance().getClass().getDeclaredMethod("getDataSource", paramclass);
		m.setAccessible(true);
		Object[] params = new Object[1];
		params[0] = JCSDSNNAME;
		CFDataSource datasource = (CFDataSource) m.invoke(DataSourceFactory.getInstance(), params);
		m.setAccessible(false);
		return datasource;
	}

	/** Check if JCS cluster tables are created or not. */
	public static boolean isJCSClusterTablesCreated()
	{
		// The name is refreshed from the runtime service first, so later getDatasource calls use
		// that value. The tables count as present when "select count(*) from jcs_store" runs
		// without error. Any failure, including an unknown datasource, yields false.
		JCSDSNNAME = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getJCSClusterDsnName();
		if(null == JCSDSNNAME)
		{
			return false;
		}
		else {
		    try {
				CFDataSource datasource = getDatasource();
				Connection con = datasource.getConnection();
				String command = "select count(*) from jcs_store";
				// closing the statement closes its result set too
				try (con; Statement st = con.createStatement()) {
					st.executeQuery(command);
				}
		    } catch (Exception e) {
				return false;
		    }
		}
		return true;
	}

	/**
	 * Base64 encodes the given object and returns
	 * that as a String. Anything that can be serialized
	 * must implement Serializable
	 * @param o the object to serialize
	 * @return a String representation of that object
	 * according to Base64 encoding.
	 */
	public static String objectToString(Object o) {
		// Non-serializable values fall back to toString. A String is not encoded: a trailing ":"
		// becomes "$", so "user:" turns into "user$", and other strings are returned unchanged.
		// Every other Serializable is written with Java serialization and Base64-encoded; a
		// serialization failure is logged and toString is returned instead.
		if(!(o instanceof Serializable)) {
			return o.toString();
		}
		if(o instanceof String) {
			String str = (String)o;
			if(str.endsWith(":")) {
				str = str.substring(0, str.length()-1) + "$";
			}
			return str;
		}
		o.hashCode();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
		    ObjectOutputStream oos = new ObjectOutputStream(baos);
		    try {
		        oos.writeObject(o);
		    } finally {
		        if (oos != null) {
		            oos.close();
		        }
		    }
		    return Base64.getEncoder().encodeToString(baos.toByteArray());
		} catch (Exception e) {
			CFLogs.APPLICATION_LOG.error("Not able to serialize", e);
			return o.toString();
		}
	}

	/**
	 * Base64 decodes the given string and returns the object.
	 *
	 * @param s the Base64 string to deserialize
	 * @return an Object represented by that string, or the
	 * string itself when it cannot be deserialized.
	 */
	public static Object stringToObject(String s) {
		byte[] data;
		try {
		    // Input that is not valid Base64, such as "user$" or anything with a space, is
		    // returned as the string itself, and a null input comes back as null.
		    data = Base64.getDecoder().decode(s);
		} catch (java.lang.IllegalArgumentException e) {
			return s;
		} catch (java.lang.NullPointerException e) {
			return s;
		}
		// The filter is sized from the decoded length and attached to the stream before
		// readObject, so every class in the graph passes through it. Afterwards verifyConsulted
		// receives the result, and rejections are logged even when the object is still returned.
		BoundedStreamFilter filter = BoundedStreamFilter.forInputLength(data.length);
		try {
	        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
	            filter.applyTo(ois);
	            Object o = ois.readObject();
	            filter.verifyConsulted(o);
				if (filter.rejectionCount() > 0) {
				    logRejection(filter);
				}
				// Return the raw string when the filter recorded a rule violation.
				return filter.ruleViolated() ? s : o;
			} finally {
	            if (ois != null) {
	                ois.close();
	            }
	        }
		} catch (java.io.IOException e) {
			// Read, class-loading, runtime and linkage failures, and a stack overflow from a deep
			// graph, all end with the raw string, after any rejections are logged.
			return rejectedOrPlain(filter, s);
		} catch (ClassNotFoundException e) {
			return rejectedOrPlain(filter, s);
		} catch (RuntimeException e) {
			return rejectedOrPlain(filter, s);
		} catch (LinkageError e) {
			return rejectedOrPlain(filter, s);
		} catch (StackOverflowError e) {
			return rejectedOrPlain(filter, s);
		}
	}

	/**
	 * Log any class rejected by the filter and return the raw string.
	 */
	private static Object rejectedOrPlain(BoundedStreamFilter filter, String s) {
		if (filter.rejectionCount() > 0) {
            logRejection(filter);
        }
		//Not an object... return the string raw
		return s;
	}

	private static void logRejection(BoundedStreamFilter filter) {
		// Logs to the security log with "cache" as the source label.
		CFLogs.SECURITY_LOG.warn(filter.rejectionMessage(CACHE_SOURCE));
	}

	// The CacheID is supplied by the calling application and is not trusted
	// input. The serial filter admits only the types listed in CACHE_ID_PATTERN.
	private static final Object CACHE_ID_FILTER = SerialFilterApi.isAvailable()
			? SerialFilterApi.createFilter(CACHE_ID_PATTERN) : null;

	/** Serial-filter rule adapter, shared so each CacheID decode does not allocate its own. */
	static final SerialFilterApi.Check CACHE_ID_RULES = new SerialFilterApi.Check()
	{
		// Delegates each check to CACHE_ID_FILTER; stringToCacheId builds a filter from these
		// rules only after confirming that filter is non-null.
		@Override
		public String check(SerialFilterApi.Info info)
		{
			return SerialFilterApi.check(CACHE_ID_FILTER, info);
		}
	};

	// Size bounds for a serialized CacheID.
	private static final BoundedStreamFilter.Bounds CACHE_ID_BOUNDS =
			new BoundedStreamFilter.Bounds(MAX_CACHE_ID_BYTES, 3, 16, 64, MAX_CACHE_ID_BYTES);

	/**
	 * Name that a custom cache component must carry in its IMPLEMENTS metadata.
	 * validateCustomCacheImpl matches it case-insensitively when IMPLEMENTS is a string and by key
	 * when it is a collection.
	 */
	public static final String EVENTHANDLER_IFC = "ICustomCache";

	/**
	 * Decode a serialized cache identifier back to its original value without
	 * admitting an arbitrary class. An identifier that is not a serialized Java
	 * object is returned unchanged as a literal string; an identifier that
	 * carries a serialized object rejected by the filter, or that is not a
	 * scalar value, is also returned unchanged.
	 *
	 * @param s the raw cache identifier as supplied by the calling application
	 * @return the decoded identifier, or the original string when it is not a
	 *         serialized object or could not be safely decoded
	 */
	public static Object stringToCacheId(String s) {
		// A null or non-Base64 ID, such as "my key" with its space, is returned unchanged. The
		// checks then run in order: size limit, filter availability, deserialization. An oversized
		// ID or a runtime without serial-filter support never reaches readObject. A decoded graph
		// is kept only when no class was rejected and the result is a scalar.
		byte[] data;
		try {
			data = Base64.getDecoder().decode(s);
		} catch (java.lang.IllegalArgumentException e) {
			return s;
		} catch (java.lang.NullPointerException e) {
			return s;
		}
		// Oversized identifiers are never deserialized.
		if (data.length > MAX_CACHE_ID_BYTES) {
			CFLogs.SECURITY_LOG.warn("Cache ID of " + data.length
					+ " bytes exceeds the " + MAX_CACHE_ID_BYTES
					+ " byte limit and was not deserialized; it is used as a plain string.");
			return s;
		}
		if (CACHE_ID_FILTER == null) {
			// No allowlist filter available: treat the identifier as a plain string.
			return s;
		}
		// Combines the fixed CACHE_ID_BOUNDS, the allowlist rules and whatever serial filter
		// SerialFilterApi.getSerialFilter returns.
		BoundedStreamFilter filter = new BoundedStreamFilter(CACHE_ID_BOUNDS, CACHE_ID_RULES,
				SerialFilterApi.getSerialFilter());
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				filter.applyTo(ois);
				Object o = ois.readObject();
				filter.verifyConsulted(o);
				// Unlike stringToObject, any rejection at all, not only a rule violation, makes
				// the raw string the result.
				if (filter.rejectionCount() > 0) {
					CFLogs.SECURITY_LOG.warn(filter.rejectionMessage(CACHE_ID_SOURCE));
					return s;
				}
				// Only scalar cache IDs are honoured; any other graph is used as a plain string.
				return isScalarCacheId(o) ? o : s;
			} finally {
				if (ois != null) {
					ois.close();
				}
			}
		} catch (java.io.IOException e) {
			// Every failure branch behaves the same way: a rejection is logged to the security
			// log, otherwise the cause is logged only at debug level, and the raw string is
			// returned.
			if (filter.rejectionCount() > 0) {
				CFLogs.SECURITY_LOG.warn(filter.rejectionMessage(CACHE_ID_SOURCE));
			} else if (CFLogs.SERVER_LOG.isDebugEnabled()) {
				CFLogs.SERVER_LOG.debug("Cache ID is not a serialized object, using it as a string", e);
			}
			return s;
		} catch (ClassNotFoundException e) {
			if (filter.rejectionCount() > 0) {
				CFLogs.SECURITY_LOG.warn(filter.rejectionMessage(CACHE_ID_SOURCE));
			} else if (CFLogs.SERVER_LOG.isDebugEnabled()) {
				CFLogs.SERVER_LOG.debug("Cache ID is not a serialized object, using it as a string", e);
			}
			return s;
		} catch (RuntimeException e) {
			if (filter.rejectionCount() > 0) {
				CFLogs.SECURITY_LOG.warn(filter.rejectionMessage(CACHE_ID_SOURCE));
			} else if (CFLogs.SERVER_LOG.isDebugEnabled()) {
				CFLogs.SERVER_LOG.debug("Cache ID is not a serialized object, using it as a string", e);
			}
			return s;
		} catch (LinkageError e) {
			if (filter.rejectionCount() > 0) {
				CFLogs.SECURITY_LOG.warn(filter.rejectionMessage(CACHE_ID_SOURCE));
			} else if (CFLogs.SERVER_LOG.isDebugEnabled()) {
				CFLogs.SERVER_LOG.debug("Cache ID is not a serialized object, using it as a string", e);
			}
			return s;
		} catch (StackOverflowError e) {
			if (filter.rejectionCount() > 0) {
				CFLogs.SECURITY_LOG.warn(filter.rejectionMessage(CACHE_ID_SOURCE));
			} else if (CFLogs.SERVER_LOG.isDebugEnabled()) {
				CFLogs.SERVER_LOG.debug("Cache ID is not a serialized object, using it as a string", e);
			}
			return s;
		}
	}

	private static boolean isScalarCacheId(Object o) {
		// Scalars are String, any Number, Boolean, Character and Date; a collection, array or
		// other object graph is not a scalar.
		return o instanceof String
				|| o instanceof Number || o instanceof Boolean
				|| o instanceof Character
				|| o instanceof Date;
	}


    public static Map getCachingEngines() throws IOException {

        // Scans CFIDE/cache under the web root and maps each entry name that passes
        // validateCustomCacheImpl, tested as "CFIDE.cache.<name>.cache.cfc", to a position counted
        // from 1. Valid entries "a" and "b" give {a=1, b=2}, numbered in Files.list order, which
        // is unspecified. Any failure is logged and the entries found so far are returned, so a
        // missing folder gives an empty map.
        Map engines = new HashMap();

        try {
            String dir = ServiceFactory.getRuntimeService().getWebRoot() + File.separator + "CFIDE" + File.separator + "cache" + File.separator;

            int count = engines.size();

            List<Path> files;
            // The directory stream is closed once the names are collected, before the slower
            // validation loop runs.
            try (Stream<Path> listing = Files.list(Paths.get(dir))) {
                files = listing.map(Path::getFileName).collect(Collectors.toList());
            }

            for(Path file : files){
                String fileName = file.normalize().toString();

                if(validateCustomCacheImpl("CFIDE.cache." + fileName + ".cache.cfc"))
                {
                    count++;
                    engines.put(fileName, count);
                }
            }
        } catch(Exception e) {
            CFLogs.APPLICATION_LOG.error(e);
        }

        return engines;
    }

	public static boolean validateCustomCacheImpl(String eventhandler)
	{

		// Accepts a dotted component path whose ending is ".cfc" in any case, unless it contains
		// "ICustomCache.cfc" exactly. The suffix is cut, so "CFIDE.cache.foo.cache.cfc" becomes
		// "CFIDE.cache.foo.cache", and the path is resolved to a file with the current page
		// context before its metadata is read. A current FusionContext is required. Resolution or
		// metadata errors are logged and give false.
		if(!eventhandler.toLowerCase().endsWith(".cfc") || eventhandler.contains("ICustomCache.cfc"))
			return false;

		eventhandler = eventhandler.substring(0, eventhandler.length()-4);
		FusionContext fusionContext = FusionContext.getCurrent();
		NeoPageContext pageContext = fusionContext.pageContext;										
		AttributeCollection metaData = null;
		try
		{	
			File cfcFile = TemplateProxyFactory.getResolvedFile(eventhandler, pageContext); 
			eventhandler = cfcFile.getAbsolutePath();
			metaData = (AttributeCollection) MetadataUtils.getComponentMetadata(new File(eventhandler), pageContext, eventhandler, true);
		}
		catch(Throwable t)
		{   
			CFLogs.APPLICATION_LOG.error(t);
			return false;
		}
		// A String IMPLEMENTS is matched as a case-insensitive substring, so "my.icustomcache"
		// counts. An AttributeCollection is checked by exact key. Missing or any other type means
		// not implemented, which is logged.
		Object implement = metaData.get("IMPLEMENTS");
		boolean isImplemented = false;
		if(null != implement)
		{  
			if(implement instanceof String )
			{   
				if(((String)implement).toLowerCase().indexOf(EVENTHANDLER_IFC.toLowerCase()) >= 0)
					isImplemented = true;

			}
			else if(implement instanceof AttributeCollection)
			{
				isImplemented = ((AttributeCollection)implement).containsKey(EVENTHANDLER_IFC);
			}
		}
		if(!isImplemented)
		{                    
			CFLogs.APPLICATION_LOG.error(eventhandler + " does not implement " + EVENTHANDLER_IFC);
			return false;
		}

		return true;
	}


	/**Create the default cache*/
	public static void createDefaultCache(GenericCache cache, CacheConfig cacheConfig)
	{
		// Creates the OBJECT region "customcache" from case-insensitive properties. A server-wide
		// cache gets fixed values: 720 seconds idle and live, not eternal, 1000 elements in
		// memory. An application-specific cache takes the same four settings from cacheConfig as
		// strings. A creation failure is logged, not thrown.
		Map prop = new CaseInsensitiveHashtable();
		if(!cache.isApplicationSpecificCache())
		{
				prop.put("TIMETOIDLESECONDS","720");
				prop.put("TIMETOLIVESECONDS","720");
				prop.put("ETERNAL","false");
				prop.put("MAXELEMENTSINMEMORY","1000");
		}
		else
		{
				prop.put("TIMETOIDLESECONDS",cacheConfig.getCacheIdleTime()+"");
				prop.put("TIMETOLIVESECONDS",cacheConfig.getCacheTimeSpan()+"");
				prop.put("ETERNAL",cacheConfig.isCacheEternal()+"");
				prop.put("MAXELEMENTSINMEMORY",cacheConfig.getCacheMaxElements()+"");
		}
		try {
			cache.createCache("customcache","OBJECT",null,prop);
		} catch (Exception e) {		
			CFLogs.APPLICATION_LOG.error("Error creating default cache", e);
		}
	}

    public static void readApplicationLevelProperties(String configFilePath, CacheConfig cacheConfig)
    {
    	// Same as the three-argument form with no override map.
    	readApplicationLevelProperties(configFilePath, cacheConfig, null);
    }

	/**
     * Read the application level cache configuration settings e.g
     * timeToIdleSeconds=900
     * timeToLiveSeconds=900
     * eternal=false
     * maxElementsInMemory=10000
     * Values from config override those from the file. If a value cannot be read, a default is set.
     */
    public static void readApplicationLevelProperties(final String configFilePath, CacheConfig cacheConfig, Map config)
    {
	    // The file is read in a privileged block. Any failure there, a missing file included,
	    // becomes the unchecked InvalidCacheConfigFileException, which leaves doPrivileged, is
	    // logged here, and leaves the properties empty, so only config values apply. Wrapping them
	    // case-insensitively lets "timeToIdleSeconds" match the uppercase keys.
	    Properties properties = new Properties();
	    try {
		    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() {
                    try {
        	               FileInputStream fis = new FileInputStream(configFilePath);
        		           try {
        	                   properties.load(fis);
        		           }finally {
        		               if (fis!=null) {
        		                   fis.close();
        		               }
        		           }
                    } catch (Exception e) {
                        throw new CacheExceptions.InvalidCacheConfigFileException();
                    }
                    return null;
                }
            });
	    } catch(Exception e) {
            CFLogs.APPLICATION_LOG.error("Error reading application level properties from file : "+configFilePath, e);
	    }

       CaseInsensitiveHashtable props = new CaseInsensitiveHashtable(properties);

       try {
          // Each setting follows one pattern: the file value is applied, then a config value
          // overrides it, and a key absent from both leaves cacheConfig as it was. Numeric config
          // values must be Strings for the cast; a Long 900 fails it and the default of 86400
          // applies. A bad file value jumps to the outer catch, which sets the default and never
          // reads config: a file value of "ten" gives 86400 even when config holds "900".
          if (props.containsKey("TIMETOIDLESECONDS")) {
             	cacheConfig.setCacheIdleTime(new Long((String)props.get("TIMETOIDLESECONDS")).longValue());
          }
          try {
			if(config != null && config.containsKey("TIMETOIDLESECONDS"))
			{
				cacheConfig.setCacheIdleTime(new Long((String)config.get("TIMETOIDLESECONDS")).longValue());
			}
          } catch (Exception e) {
                 CFLogs.APPLICATION_LOG.error("Error reading TIMETOIDLESECONDS defined in application config settings ");
		         CFLogs.APPLICATION_LOG.error(e);
		         cacheConfig.setCacheIdleTime(86400L);
          }
       }
       catch (Exception e) {
          CFLogs.APPLICATION_LOG.error("Error reading TIMETOIDLESECONDS in file "+configFilePath );
          CFLogs.APPLICATION_LOG.error(e);
          cacheConfig.setCacheIdleTime(86400L);
       }

       try {
          if (props.containsKey("TIMETOLIVESECONDS")) {
             	// Same pattern for the time to live, with 86400 seconds as the default.
             	cacheConfig.setCacheTimeSpan(new Long((String)props.get("TIMETOLIVESECONDS")).longValue());
          }
          try {
			if(config != null && config.containsKey("TIMETOLIVESECONDS"))
			{
				cacheConfig.setCacheTimeSpan(new Long((String)config.get("TIMETOLIVESECONDS")).longValue());
			}
          } catch (Exception e) {
                 CFLogs.APPLICATION_LOG.error("Error reading TIMETOLIVESECONDS defined in application config settings ");
		         CFLogs.APPLICATION_LOG.error(e);
		         cacheConfig.setCacheTimeSpan(86400L);
          }
       }
       catch (Exception e) {
          CFLogs.APPLICATION_LOG.error("Error reading TIMETOLIVESECONDS in file "+configFilePath );
          CFLogs.APPLICATION_LOG.error(e);
          cacheConfig.setCacheTimeSpan(86400L);
       }

       try {
          if (props.containsKey("ETERNAL")) {
          		// Both sources go through Cast._boolean, so a config value here need not be a
          		// String; a failure sets eternal to false.
          		cacheConfig.setCacheEternal(Cast._boolean(props.get("ETERNAL")));
          }
          try {
			if(config != null && config.containsKey("ETERNAL"))
			{
				cacheConfig.setCacheEternal(Cast._boolean(config.get("ETERNAL")));
			}
          } catch (Exception e) {
                 CFLogs.APPLICATION_LOG.error("Error reading ETERNAL defined in application config settings ");
		         CFLogs.APPLICATION_LOG.error(e);
		         cacheConfig.setCacheEternal(false);
          }
       }
       catch (Exception e) {
          CFLogs.APPLICATION_LOG.error("Error reading ETERNAL in file "+configFilePath );
          CFLogs.APPLICATION_LOG.error(e);
          cacheConfig.setCacheEternal(false);
       }

       try {
          if (props.containsKey("MAXELEMENTSINMEMORY")) {
          		// Same pattern for the element limit, with 10000 as the default.
          		cacheConfig.setCacheMaxElements(new Integer((String)props.get("MAXELEMENTSINMEMORY")).intValue());
          }
          try {
			if(config != null && config.containsKey("MAXELEMENTSINMEMORY"))
			{
				cacheConfig.setCacheMaxElements(new Integer((String)config.get("MAXELEMENTSINMEMORY")).intValue());
			}
          } catch (Exception e) {
                 CFLogs.APPLICATION_LOG.error("Error reading MAXELEMENTSINMEMORY defined in application config settings ");
		         CFLogs.APPLICATION_LOG.error(e);
		         cacheConfig.setCacheMaxElements(10000);
          }

      }
      catch (Exception e) {
          CFLogs.APPLICATION_LOG.error("Error reading MAXELEMENTSINMEMORY in file "+configFilePath );
          CFLogs.APPLICATION_LOG.error(e);
          cacheConfig.setCacheMaxElements(10000);
      }

			/** eviction chunk size */
			try {
				// Same pattern for the eviction chunk size, with 100 as the default.
				if (props.containsKey("EVICTIONCHUNKSIZE")) {
					cacheConfig
							.setCacheSpoolChunkSize(new Integer(
									(String) props.get("EVICTIONCHUNKSIZE"))
									.intValue());
				}
				try {
					if (config != null
							&& config.containsKey("EVICTIONCHUNKSIZE")) {
						cacheConfig
								.setCacheSpoolChunkSize(new Integer(
										(String) config.get("EVICTIONCHUNKSIZE"))
										.intValue());
					}
				} catch (Exception e) {
					CFLogs.APPLICATION_LOG
							.error("Error reading EVICTIONCHUNKSIZE defined in application config settings ");
					CFLogs.APPLICATION_LOG.error(e);
					cacheConfig.setCacheSpoolChunkSize(100);
				}
			} catch (Exception e) {
				CFLogs.APPLICATION_LOG.error("Error reading EVICTIONCHUNKSIZE in file " + configFilePath);
				CFLogs.APPLICATION_LOG.error(e);
				cacheConfig.setCacheSpoolChunkSize(100);
			}

      /** Cache metadata for collecting different metadata*/
      try {
		   // Metadata collection falls back to true on any failure.
		   if (props.containsKey("METADATA")) {
				cacheConfig.setCacheMetadata(Cast._boolean(props.get("METADATA")));
		   }
		   try {
		 		if(config != null && config.containsKey("METADATA"))
				{
					cacheConfig.setCacheMetadata(Cast._boolean(config.get("METADATA")));
				}
          } catch (Exception e) {
                 CFLogs.APPLICATION_LOG.error("Error reading METADATA defined in application config settings ");
		         CFLogs.APPLICATION_LOG.error(e);
		         cacheConfig.setCacheMetadata(true);
         }
      }
      catch (Exception e) {
     		CFLogs.APPLICATION_LOG.error("Error reading METADATA in file "+configFilePath );
     		CFLogs.APPLICATION_LOG.error(e);
     		cacheConfig.setCacheMetadata(true);
      }

      /* Idle time eviction*/

      try {
          // Lazy idle eviction falls back to true on any failure.
          if (props.containsKey("MAXIDLELAZYEVICTION")) {
             	cacheConfig.setCacheMaxIdleLazyEviction(Cast._boolean(props.get("MAXIDLELAZYEVICTION")));
          }
          try {
			if(config != null && config.containsKey("MAXIDLELAZYEVICTION"))
			{
				cacheConfig.setCacheMaxIdleLazyEviction(Cast._boolean(config.get("MAXIDLELAZYEVICTION")));
			}
          } catch (Exception e) {
                 CFLogs.APPLICATION_LOG.error("Error reading MAXIDLELAZYEVICTION defined in application config settings ");
		         CFLogs.APPLICATION_LOG.error(e);
		         cacheConfig.setCacheMaxIdleLazyEviction(true);
          }

      }
      catch (Exception e) {
          CFLogs.APPLICATION_LOG.error("Error reading MAXIDLELAZYEVICTION in file "+configFilePath );
          CFLogs.APPLICATION_LOG.error(e);
          cacheConfig.setCacheMaxIdleLazyEviction(true);
      }

      /* Maxelement check */
      try {
          // The element-count check falls back to true on any failure.
          if (props.containsKey("MAXELEMENTSCHECK")) {
             	cacheConfig.setCacheMaxElementsCheck(Cast._boolean(props.get("MAXELEMENTSCHECK")));
          }
          try {
			if(config != null && config.containsKey("MAXELEMENTSCHECK"))
			{
				cacheConfig.setCacheMaxElementsCheck(Cast._boolean(config.get("MAXELEMENTSCHECK")));
			}
          } catch (Exception e) {
                 CFLogs.APPLICATION_LOG.error("Error reading MAXELEMENTSCHECK defined in application config settings ");
		         CFLogs.APPLICATION_LOG.error(e);
		         cacheConfig.setCacheMaxElementsCheck(true);
          }

      }
      catch (Exception e) {
          CFLogs.APPLICATION_LOG.error("Error reading MAXELEMENTSCHECK in file "+configFilePath );
          CFLogs.APPLICATION_LOG.error(e);
          cacheConfig.setCacheMaxElementsCheck(true);
      }

    }
     
     /** get trimmed cache name */
	public static String getTrimmedCacheName(String cacheName, String appname)
	{
		// Strips the prefixes that getCacheKey2 adds. For "servercache___shop___QUERY" with
		// appname "shop", the first 14 characters go, leaving "shop___QUERY", then 4 + 3 more,
		// leaving "QUERY". cacheName must not be null.
		if(cacheName.startsWith("servercache___"))
		{
			cacheName = cacheName.substring(cacheName.indexOf("servercache")+"servercache".length()+"___".length());
		}
		if(appname!= null && appname.length() > 0 && cacheName.startsWith(appname))
		{
			cacheName = cacheName.substring(cacheName.indexOf(appname)+appname.length()+"___".length());
		}
		return cacheName;
	}
    /**
     * Skip unnecessary regions in monitoring
     * @param region the region name in string format
     * @param confgiFile the config file path, if any
     * @param applicationName the name of application that we are monitoring
     * @param server whether monitoring for all applications.
     * returns true if needs to be skipped.
     */
    public static boolean skipRegionForMonitoring(String region, String confgiFile, String applicationName, boolean server)
    {
    	// Checks run in order and the first match skips the region. Regions ending in
    	// stats_region, authtokenmappingcache or authcache, and the cfadmin application, are
    	// always skipped. With server false, every "servercache___" region is skipped, and another
    	// region stays only when a config file is given and it starts with the application name.
    	// With server true, only "servercache___" regions containing a given application name
    	// stay. With no application and no config file, "servercache___QUERY" (two parts) stays
    	// and "servercache___shop___QUERY" (three) is skipped.
    	if((region.endsWith("stats_region")) || (region.endsWith("authtokenmappingcache")) || (region.endsWith("authcache")))
    	{
    		return true;
    	}
    	else if(applicationName != null && applicationName.equals("cfadmin"))
    	{
    		return true;
    	}
    	else if(region.startsWith("servercache___") && !server)
    	{
    		return true;
    	}
    	else if(server && !region.startsWith("servercache___"))
    	{
    		return true;
    	}
    	else if(server && applicationName != null && !region.contains(applicationName))
    	{
    		return true;
    	}
    	else if(confgiFile == null  && !region.startsWith("servercache___") )
    	{
    		return true;
    	}
    	else if(confgiFile == null  && applicationName == null && region.split("___").length>2 )
    	{
    		return true;
    	}
    	// confgiFile != null
    	else if(confgiFile != null  && !region.startsWith(applicationName))
    	{
    		return true;
    	}
    	return false;
    }
    
    /**
     * return the name which shall be used for monitoring
     * @param region the name of cache in which monitoring is needed
     * @param applicationName name of application
     * @param cache the cache in which monitoring is needed
     * @param server whether the monitoring is needed for all applications
     * @return name which will be used for metadata
     */
    public static String getRegionNameForMonitoring(String region, String applicationName, GenericCache cache, boolean server)
    {
    	// For a server-wide cache the first 14 characters, the length of "servercache___", are
    	// cut. Then a leading application name and the three characters after it are removed, and
    	// for server monitoring the application name is put back without a separator.
    	// "servercache___shop___QUERY" with "shop" and server true gives "shop___QUERY", then
    	// "QUERY", then "shopQUERY".
    	String metaname = region;
    	if(!cache.isApplicationSpecificCache())
    	{
    		metaname = region.substring("servercache".length() + "___".length(), region.length());
    	}
    	/* trim the app name from the element name, so that the name displayed is 
    	   same as what the user provided in API */
    	if(applicationName != null && applicationName.length() > 0 && metaname.startsWith(applicationName))
    	{
    		metaname = metaname.substring(applicationName.length() + "___".length(), metaname.length());
    	}
    	if(server && applicationName != null)
    	{
    		metaname = applicationName + metaname;
    	}
    	return metaname;
    }
    
    /**
     * Get the server level setting for the cache key passed in the argument
     * @param key The key for which value needs to be fetched 
     * @param type e.g. ehcache, jcs or memcached
     * @return the value of the key, or null if not found
     */
    public static String getServerSetting(String key, String type)
    {
    	// Reads lib/<type>cache.properties, or lib/cache.ccf for jcs. For jcs the four generic
    	// names are mapped to JCS keys, so "eternal" becomes
    	// "jcs.default.elementattributes.IsEternal". A copy pulled from the central config service
    	// takes precedence over the local file. Any read failure is logged and leaves the
    	// properties empty, so the result is null, just as for a missing key.
    	String fileName = type+"cache.properties";
		String file = ServiceFactory.getRuntimeService().getLibDir() +"/"+type+"cache.properties";
		
    	if(type.equalsIgnoreCase("jcs"))
    	{
    		 file = ServiceFactory.getRuntimeService().getLibDir() +"/cache.ccf";
    		 fileName = "cache.ccf";
    		 	if(key.equalsIgnoreCase("timeToIdleSeconds"))
    		 		key = "jcs.default.elementattributes.IdleTime";
    		 	if(key.equalsIgnoreCase("timeToLiveSeconds"))
    		 		key = "jcs.default.elementattributes.MaxLife";
    		 	if(key.equalsIgnoreCase("eternal"))
    		 		key = "jcs.default.elementattributes.IsEternal";
    		 	if(key.equalsIgnoreCase("maxElementsInMemory"))
    		 		key = "jcs.default.cacheattributes.MaxObjects";
    	}
		Properties prop = new Properties();
		String finalFile = file;
		String finalFileName = fileName;
   	 try {
		    AccessController.doPrivileged(new PrivilegedExceptionAction() {
           public Object run() {
               try {
            	   File fileFromCCS
						   = CentralConfigClientUtil.pullFromCCSFile(finalFileName);
            	   if(fileFromCCS != null) {
					   try (FileInputStream in = new FileInputStream(fileFromCCS)) {
						   prop.load(in);
					   }
				   } else {
					   try (FileInputStream in = new FileInputStream(finalFile)) {
						   prop.load(in);
					   }
				   }
               } catch (Exception e) {
                   throw new CacheException();
               }
               return null;
           }
       });
	    } catch(Exception e) {
           CFLogs.APPLICATION_LOG.error("Error reading server level properties for cache engine : "+type, e);
	    }
    	return prop.getProperty(key);
    }

    /**
     * Set server level  key value for cache configuration
     * @param key The key for which value needs to be modified
     * @param type takes value as one of ehcache, JCS or memcached
     * @param value The new value of the cache configuration key
     */
    
    public static void setServerSetting(String key, String type, Object value)
    {
    	// Uses the same file and key mapping as getServerSetting. It loads the current settings
    	// from the central copy, else from the local file when it exists, and sets one key. It
    	// then writes all entries sorted by key to the local file, updates the file's metadata and
    	// pushes the same sorted set to the central config service.
    	String fileName = type+"cache.properties";
		String file = ServiceFactory.getRuntimeService().getLibDir() +"/"+type+"cache.properties";
    	if(type.equalsIgnoreCase("jcs"))
    	{
    		 file = ServiceFactory.getRuntimeService().getLibDir() +"/cache.ccf";
    		 fileName = "cache.ccf";
    		 	if(key.equalsIgnoreCase("timeToIdleSeconds"))
    		 		key = "jcs.default.elementattributes.IdleTime";
    		 	if(key.equalsIgnoreCase("timeToLiveSeconds"))
    		 		key = "jcs.default.elementattributes.MaxLife";
    		 	if(key.equalsIgnoreCase("eternal"))
    		 		key = "jcs.default.elementattributes.IsEternal";
    		 	if(key.equalsIgnoreCase("maxElementsInMemory"))
    		 		key = "jcs.default.cacheattributes.MaxObjects";    		
    	}
    	 Properties prop = new Properties();
    	 String finalFile = file;
    	 String finalFileName = fileName;
    	 try {
 		    AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() {
                try {
					File fileFromCCS
							= CentralConfigClientUtil.pullFromCCSFile(finalFileName);
					if(fileFromCCS != null) {
						try (FileInputStream in = new FileInputStream(fileFromCCS)) {
							prop.load(in);
						}
					} else if (new File(finalFile).exists()) {
						// a file not made yet has no settings to keep
						try (FileInputStream in = new FileInputStream(finalFile)) {
							prop.load(in);
						}
					}
                } catch (Exception e) {
                    throw new CacheException();
                }
                return null;
            }
        });
 	    } catch (Exception e) {
            CFLogs.APPLICATION_LOG.error("Error setting server level properties for cache engine : "+type, e);
            // the file stays as it is: written with this one key alone, it would lose its other settings
            return;
 	    }
    	 try{
    		 // Values are stored in string form, so 900 becomes "900" and null becomes "null".
    		 prop.put(key, value+"");    	
    		 	 // keys are written in sorted order
    		 	 Properties tmp = new Properties()
    		 	 {
    	             public synchronized Enumeration<Object> keys()
    	             {
    	                 return Collections.enumeration(new TreeSet<Object>(super.keySet()));
    	             }				       
    	             public java.util.Set<Map.Entry<Object, Object>> entrySet()
    	             {
    	                 // Properties.store writes the entries in entrySet order
    	                 java.util.TreeMap<Object, Object> sorted = new java.util.TreeMap<Object, Object>();
    	                 for (Map.Entry<Object, Object> e : super.entrySet())
    	                     sorted.put(e.getKey(), e.getValue());
    	                 return sorted.entrySet();
    	             }
    		 	 };
    		 	 tmp.putAll(prop);
    	 		AccessController.doPrivileged(new PrivilegedExceptionAction() {
    	 			public Object run() {
    	 				try {
    	 					 FileOutputStream fos = new FileOutputStream(finalFile);
							 try {
								 tmp.store(fos, null);
							 } finally {
							 	if (fos!=null) {
							 	    fos.close();
								}
							 }
    	 				} catch (Exception e1) {
    	 			        // A failed write is only logged; the metadata update and the central
    	 			        // push still run afterwards.
    	 			        CFLogs.APPLICATION_LOG.error(e1);
    	 				}
					   
						CentralConfigClientUtil.modifyFileMetadata(new File(finalFile));
						try {
							CentralConfigClientUtil.pushToCCS(finalFileName, tmp);
						} catch (Exception e1) {
							CFLogs.APPLICATION_LOG.error(e1);
						}
    					return null;
    				
    			}
    	 		 });
    	 	}catch(Exception ex) {
    	 	       CFLogs.APPLICATION_LOG.error(ex);
    	 	}
    }
    public static Struct getCacheServerSettings(String engine)
    {
    	// Reads only lib/<engine>cache.properties, with no jcs mapping and no central lookup. A
    	// read failure prints a stack trace and leaves the properties empty, which gives an empty
    	// struct. Only five keys are copied, matched case-insensitively: booleans through
    	// Cast._boolean and numbers through Cast._int. A value that fails conversion ends as
    	// CacheException.
    	Properties properties = new Properties();
	    String serverPropFile = ServiceFactory.getRuntimeService().getLibDir() +"/"+engine+"cache.properties";
	    try {
		    AccessController.doPrivileged(new PrivilegedExceptionAction() {
           public Object run() {
        	   try {
	        	       FileInputStream fis = new FileInputStream(serverPropFile);
						try{
							properties.load(fis);
						}finally
						{
							if (fis!=null){
								fis.close();
							}
						}
					}
        	   catch(Exception e){
        		   e.printStackTrace();
        	   }
               return null;
           }
       });
           CaseInsensitiveHashtable props = new CaseInsensitiveHashtable(properties);
           Struct s = new Struct();
	       if(props.containsKey("MAXIDLELAZYEVICTION")){
	    	   s.put("MAXIDLELAZYEVICTION", Cast._boolean(props.get("MAXIDLELAZYEVICTION")));
	       }
	       if(props.containsKey("MAXELEMENTSCHECK")){
		       s.put("MAXELEMENTSCHECK", Cast._boolean(props.get("MAXELEMENTSCHECK")));
	       }
	       if(props.containsKey("METADATA")){
	    	   s.put("METADATA", Cast._boolean(props.get("METADATA")));
	       }
	       if(props.containsKey("EVICTIONCHUNKSIZE")){
	    	   s.put("EVICTIONCHUNKSIZE", Cast._int(props.get("EVICTIONCHUNKSIZE")));
	       }
	       if(props.containsKey("IDLETIMECHECKTHREADINTERVAL")){
	    	   s.put("IDLETIMECHECKTHREADINTERVAL", Cast._int(props.get("IDLETIMECHECKTHREADINTERVAL")));
	       }
           return s;
	    } catch(Exception e) {
           throw new CacheException();
	    }
    }
    
 public static String verifyMemcachedConnection(String server)
 {
	 // The server string is passed to the caching service unchanged and its result returned as is.
	 return ServiceFactory.getCachingService().verifyMemcachedConnection(server); 
 }
}
