/*
 * Decides whether a URL handed to a PDF conversion may be fetched, and turns the same settings
 * into ordered allow and deny rules for the resources inside the converted documents. checkUrl
 * handles one URL: it checks the scheme, then either validates a local file through toLocalFile
 * and the allowedFilePaths patterns, or resolves the host and applies the deniedHosts,
 * self-connection, metadata, allowedHosts, calling-server and public-address tests in that order.
 * buildResourceRules emits first-match-wins ResourceRule lists from the same parsed settings, so
 * the position of each rule in the list decides its effect. HostEntry and ParsedUrl give both
 * paths one normalization of scheme, host, port and path. CallingServerInfo carries origins and
 * ports gathered from earlier checkUrl results through withAcceptedOrigin.
 */
package coldfusion.pdf.service;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides whether a URL that the PDF service is asked to convert may be fetched, and derives
 * the resource rules that apply to the documents of a conversion.
 *
 * <p>The checks cover the scheme ({@code allowedSchemes}), denied and allowed hosts
 * ({@code deniedHosts}, {@code allowedHosts}), the resolved addresses of a host (cloud metadata
 * addresses, the PDF service itself and non-public addresses are refused) and local files
 * ({@code allowedFilePaths} and the converter's own temporary files). All checks can be switched
 * off with the system property {@code coldfusion.pdfg.disableUrlProtection}.
 */
public final class CFPdfUrlSecurityManager {

    /**
     * Read once when the class is loaded; Boolean.getBoolean is true only when the property is set
     * to "true" in any case, so protection is on unless that value is set explicitly.
     */
    private static final boolean protectionEnabled = !Boolean.getBoolean("coldfusion.pdfg.disableUrlProtection");

    public static boolean isProtectionEnabled() {
        return protectionEnabled;
    }

    /** Network schemes. */
    public static final List<String> httpSchemes = Collections.unmodifiableList(Arrays.asList("http", "https"));

    // File name of a converter-generated temporary file.
    private static final Pattern servletFilePattern = Pattern.compile("PDFFILE_(-?\\d{1,10}1?|[0-9a-f]{32})\\.html");

    // Schemes that are never permitted, whatever the configuration says.
    static final Set<String> blockedSchemes = Collections.unmodifiableSet(new LinkedHashSet<>(
            Arrays.asList("jar", "netdoc")));

    // Inline pseudo-schemes; they need no resource rule of their own.
    static final Set<String> inlineSchemes = Collections.unmodifiableSet(new LinkedHashSet<>(
            Arrays.asList("data", "about")));

    // Cloud instance-metadata endpoints. They are refused regardless of the allowlists.
    private static final Set<InetAddress> metadataAddresses = parseAddresses("169.254.169.254",
            "100.100.100.200",
            "fd00:ec2::254");

    // scheme:  =>  group(1)
    private static final Pattern schemePattern = Pattern.compile("^([A-Za-z][A-Za-z0-9+.-]*):");

    // Windows drive path (C:\...) or a drive path behind a single backslash (\C:\...)
    private static final Pattern windowsPathPattern = Pattern.compile("^[A-Za-z]:\\\\.*");
    /**
     * Used after '/' has been turned into '\', so a URL path "/C:/x" becomes "\C:\x", matches
     * here, and loses its first character to become the drive path "C:\x".
     */
    private static final Pattern windowsUncDrivePattern = Pattern.compile("^\\\\[A-Za-z]:\\\\.*");

    /**
     * Only checks the shape of a dotted quad with one to three digits per part; resolveIpLiteral
     * uses it as a gate before asking InetAddress to parse the literal.
     */
    private static final Pattern ipv4Pattern = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    /**
     * Matches the prefix length after the last '/' of an IP range entry, so any one-to-three-digit
     * number passes here and parseSpec bounds it afterwards by the address size in bits.
     */
    private static final Pattern prefixLengthPattern = Pattern.compile("\\d{1,3}");

    /**
     * Lowercased configured schemes with the blocked schemes removed; checkUrl compares the
     * lowercased scheme of a URL against it.
     */
    private final Set<String> allowedSchemes;
    private final List<HostEntry> allowedHostEntries;
    private final List<HostEntry> deniedHostEntries;
    /**
     * Kept as the raw semicolon-separated setting; findFilePathSetting and addAllowedFilePathRules
     * split and compile it again on every call.
     */
    private final String allowedFilePaths;

    // Whether the local file system separates path elements with '/'; file paths are then
    // compared case-sensitively.
    private static final boolean usesForwardSlash = File.separatorChar != '\\';

    // Cloud metadata endpoints in URL host form.
    private static final List<String> metadataAddressStrings = Collections.unmodifiableList(Arrays.asList(
            "169.254.169.254", "100.100.100.200", "[fd00:ec2::254]"));

    // ---- construction and settings -------------------------------------------------------

    public CFPdfUrlSecurityManager(String allowedSchemes, String allowedHosts, String allowedFilePaths) {
        // A null deniedHosts yields an empty entry list, so no URL is refused by host denial.
        this(allowedSchemes, allowedHosts, null, allowedFilePaths);
    }

    public CFPdfUrlSecurityManager(String allowedSchemes, String allowedHosts, String deniedHosts,
            String allowedFilePaths) {
        // Copied into a mutable set so the blocked schemes can be taken out before it is frozen.
        Set<String> schemes = new LinkedHashSet<>(parseSchemes(allowedSchemes));
        // Never-permitted schemes cannot be enabled by configuration.
        for (String blocked : blockedSchemes) {
            // remove returns true only when the entry was configured, so the warning is logged
            // only for an actual blocked entry.
            if (schemes.remove(blocked)) {
                PdfLogger.log(Level.WARNING, "Ignoring allowedSchemes entry '" + blocked + "': it is never permitted.");
            }
        }
        this.allowedSchemes = Collections.unmodifiableSet(schemes);
        // Invalid entries are dropped with a warning by parseHostEntries; the resulting lists are
        // unmodifiable and shared by every check of this manager.
        this.allowedHostEntries = parseHostEntries(allowedHosts, "allowedHosts");
        this.deniedHostEntries = parseHostEntries(deniedHosts, "deniedHosts");
        this.allowedFilePaths = allowedFilePaths;
    }

    /** Builds a manager from the service settings. */
    public static CFPdfUrlSecurityManager fromSettings(PdfgConfig config) {
        // A missing scheme setting falls back to the default schemes.
        String allowedSchemes = config.getAllowedSchemes() != null ? config.getAllowedSchemes() : "http,https,file";
        return new CFPdfUrlSecurityManager(allowedSchemes, config.getAllowedHosts(), config.getDeniedHosts(),
                config.getAllowedFilePaths());
    }

    /** Host of a URL, taken from java.net.URL if possible, else from java.net.URI. */
    private static String extractHost(String url) {
        // URL.getHost keeps the brackets of an IPv6 literal; checkHost strips them later with
        // normalizeHost.
        URL u = toUrl(url);
        if (u != null) {
            return u.getHost();
        }
        // Reached when toUrl fails, for example for a scheme without a URL handler; URI.getHost is
        // null for an authority that is not a server-based host.
        URI uri = parseUri(url);
        return uri == null ? null : uri.getHost();
    }

    private static boolean hasAuthority(String url) {
        URI uri = parseUri(url);
        return uri != null && uri.getRawAuthority() != null;
    }

    public static URL toUrl(String url) {
        URI uri = parseUri(url);
        // URI.toURL throws for a relative reference, so those are turned into null here;
        // references with a scheme that has no URL handler are turned into null by the catch
        // below.
        if (uri == null || !uri.isAbsolute()) {
            return null;
        }
        try {
            return uri.toURL();
        } catch (MalformedURLException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Parses a URI reference. A reference that the strict parser refuses is parsed again from
     * its scheme, scheme-specific part and fragment, which quotes illegal characters.
     */
    public static URI parseUri(String url) {
        if (url == null) {
            return null;
        }
        try {
            return new URI(url);
        } catch (URISyntaxException strict) {
            // Split at the first ':' and the first '#' after it.
            int scheme = url.indexOf(':');
            // Below 1 means there is no ':' at all or it is the first character, so there is no
            // scheme name to split off.
            if (scheme < 1) {
                return null;
            }
            // The '#' is searched for only after the scheme separator, so everything after it
            // becomes the fragment and everything before it the scheme-specific part.
            int pathEnd = url.indexOf('#', scheme);
            try {
                return new URI(url.substring(0, scheme), pathEnd < 0 ? url.substring(scheme + 1)
                        : url.substring(scheme + 1, pathEnd), pathEnd < 0 ? null
                            : url.substring(pathEnd + 1));
            } catch (URISyntaxException e) {
                // Even the quoting constructor refuses some input, for example a scheme name with
                // illegal characters; callers treat null as "not parseable".
                return null;
            }
        }
    }

    // ---- entry points --------------------------------------------------------------------

    /**
     * Checks a URL and throws an exception if it is not absolute or not permitted.
     */
    public Acceptance checkUrl(String url, String type, CallingServerInfo callingServer) throws PDFConversionException {
        // An empty URL is not an error here; EMPTY lets the caller decide whether the value was
        // required.
        if (url == null || url.isEmpty()) {
            return Acceptance.EMPTY;
        }
        String scheme = schemeOf(url);
        if (scheme == null) {
            throw securityError(type + " is not an absolute URL");
        }
        if (!allowedSchemes.contains(scheme)) {
            throw securityError(type + " uses a scheme that is not permitted for PDF conversion: " + scheme);
        }
        if ("file".equals(scheme)) {
            checkLocalFile(url, type);
            return Acceptance.LOCAL_FILE;
        }

        // The host comes from java.net.URL when a handler exists, else from java.net.URI; both
        // give null or an empty string when there is none.
        String host = extractHost(url);
        if (host == null || host.isEmpty()) {
            if (httpSchemes.contains(scheme)) {
                // An http(s) URL always needs a host.
                throw securityError(type + " is not a valid URL with a host");
            }
            if (hasAuthority(url)) {
                // An authority without a usable host cannot be verified; only URLs without any
                // authority ("mailto:...") escape the host checks.
                throw securityError(type + " is not a valid URL with a host");
            }
            // Only references without any authority, such as "mailto:x", get this result, and no
            // further check is made on them.
            return Acceptance.NO_HOST;
        }
        return checkHost(url, host, type, callingServer);
    }

    private void checkDeniedHosts(String url, String type) throws PDFConversionException {
        // An unparseable URL matches no entry, see matchesHostEntry.
        if (matchesHostEntry(deniedHostEntries, url)) {
            throw securityError(type + " is refused by the PDF service setting " + "deniedHosts");
        }
    }

    private static void rejectMetadataAddresses(InetAddress[] addresses, String type)
            throws PDFConversionException {
        for (InetAddress address : addresses) {
            if (isMetadataAddress(address)) {
                throw securityError(type + " resolves to a cloud metadata address");
            }
        }
    }

    // Refuses whitespace, control characters, backslashes and credentials in a URL.
    private static void checkUrlCharacters(String url, String type) throws PDFConversionException {
        // Every character up to and including the space, the backslash and DEL are refused;
        // characters above DEL are not examined here.
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c <= ' ' || c == '\\' || c == '\u007f') {
                throw securityError(type + " contains characters that are not permitted in a URL");
            }
        }
        // Runs after the character loop, so a strict-parse failure reported as credentials is only
        // reached by URLs without whitespace or backslashes.
        if (hasCredentials(url)) {
            throw securityError(type + " contains credentials");
        }
    }

    // Whether the reference carries a user-info component; a reference that cannot be parsed
    // is treated as carrying credentials.
    private static boolean hasCredentials(String url) {
        // Uses the strict URI parser, not parseUri; a URL that only the lenient fallback accepts,
        // for example one containing '{', counts as carrying credentials and is refused.
        try {
            String userInfo = new URI(url).getRawUserInfo();
            return userInfo != null && !userInfo.isEmpty();
        } catch (URISyntaxException e) {
            return true;
        }
    }

    // A numeric host with a leading zero in an octet may be read as octal by one parser and
    // as decimal by another, so it is refused.
    private static void rejectLeadingZeroHost(String host, String type) throws PDFConversionException {
        // Only hosts made of digits and dots are checked; a name such as "a01.example" or an empty
        // host returns at once.
        if (host.isEmpty() || !isNumericHost(host)) {
            return;
        }
        for (String octet : host.split("\\.", -1)) {
            if (octet.length() > 1 && octet.charAt(0) == '0') {
                throw securityError(type + " has a numeric host with a leading zero, which is ambiguous: " + host);
            }
        }
    }

    /**
     * An empty string returns true, which is why rejectLeadingZeroHost tests for emptiness first.
     */
    private static boolean isNumericHost(String host) {
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c != '.' && (c < '0' || c > '9')) {
                return false;
            }
        }
        return true;
    }

    // Refuses a URL on the service's own port that resolves to an address of this machine.
    private static void rejectServerItself(InetAddress[] addresses, int port, String type,
            CallingServerInfo callingServer) throws PDFConversionException {
        // Only URLs on the same port as the service are examined; port is -1 when portOf could not
        // build a URL, which never equals a real service port.
        if (callingServer == null || port != callingServer.getPort()) {
            return;
        }
        for (InetAddress address : addresses) {
            // Unwrapping makes an IPv4-mapped form of a loopback address count as the loopback
            // address itself.
            if (isOwnAddress(unwrapMappedAddress(address))) {
                throw securityError(type + " points at the PDF service itself");
            }
        }
    }

    private Acceptance checkHost(String url, String host, String type, CallingServerInfo callingServer)
            throws PDFConversionException {
        // Character and credential checks run before anything else, so a malformed URL is refused
        // even when its host is in allowedHosts.
        checkUrlCharacters(url, type);
        // deniedHosts is tested before any lookup, so a denied host is refused even if it does not
        // resolve.
        checkDeniedHosts(url, type);

        // Lowercased and stripped of IPv6 brackets so the leading-zero check and the lookup see
        // the bare name or literal.
        host = normalizeHost(host);
        rejectLeadingZeroHost(host, type);
        int port = portOf(url);

        // A name that does not resolve is only refused if no allowedHosts entry lists it.
        InetAddress[] addresses;
        try {
            // Resolves every address of the name; a literal address is returned without a lookup.
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            addresses = null;
        }

        // The service itself and cloud metadata addresses are refused regardless of any rule.
        if (addresses != null) {
            // These two checks run before allowedHosts, so no allowedHosts entry can open the
            // service's own port on this machine or a metadata address.
            rejectServerItself(addresses, port, type, callingServer);
            rejectMetadataAddresses(addresses, type);
        }

        // An allowedHosts match accepts the URL even when the name did not resolve; it is then
        // reported as ALLOWED_HOST because there are no addresses to compare with the calling
        // server.
        if (matchesHostEntry(allowedHostEntries, url)) {
            boolean isCallingServer = addresses != null && isCallingServer(addresses, callingServer);
            return isCallingServer ? Acceptance.CALLING_SERVER : Acceptance.ALLOWED_HOST;
        }

        // Without an allowedHosts match, a name that does not resolve is refused.
        if (addresses == null) {
            throw securityError("unable to resolve host in " + type + ": " + host);
        }
        // A single restricted address makes the whole host non-public, since a fetch may connect
        // to any of the resolved addresses.
        boolean allPublic = true;
        for (InetAddress address : addresses) {
            if (isRestrictedAddress(address)) {
                allPublic = false;
                break;
            }
        }
        boolean isCallingServer = isCallingServer(addresses, callingServer);

        // Tested before allPublic, so the calling server is accepted even on a private or loopback
        // address.
        if (isCallingServer) {
            return Acceptance.CALLING_SERVER;
        }
        if (allPublic) {
            return Acceptance.PUBLIC;
        }

        throw securityError(type + " resolves to an address that is not permitted for PDF conversion: " + host);
    }

    // True if there are addresses and each of them is the calling server's address, or an own
    // address of this machine while the calling server runs on this machine.
    private static boolean isCallingServer(InetAddress[] addresses, CallingServerInfo callingServer) {
        // Without a known peer address no address can be the calling server.
        if (callingServer == null || callingServer.getAddress() == null) {
            return false;
        }

        InetAddress lookedPeer = unwrapMappedAddress(callingServer.getAddress());
        for (InetAddress address : addresses) {
            InetAddress actual = unwrapMappedAddress(address);

            // An own address of this machine counts as the calling server only when that server
            // itself runs on this machine.
            boolean routedBack = isOwnAddress(actual);
            // One address that is neither the peer nor such an own address refuses the whole set;
            // all addresses must qualify.
            if (!sameAddress(actual, lookedPeer)
                    && !(routedBack && callingServer.isLocalServer())) {
                return false;
            }
        }

        // An empty address array passes the loop but is not accepted as the calling server.
        return addresses.length > 0;
    }

    // Link-local addresses from different interfaces are different hosts, so the scope ids
    // must be set and equal.
    private static boolean sameAddress(InetAddress address, InetAddress peer) {
        // InetAddress.equals compares address bytes and class; the scope id of an IPv6 address is
        // compared separately below.
        if (!address.equals(peer)) {
            return false;
        }
        if (address instanceof Inet6Address inet6 && address.isLinkLocalAddress()) {
            int scope = inet6.getScopeId();
            // The cast holds because equals succeeded only for another Inet6Address; a scope id of
            // 0, meaning none was set, never matches.
            return scope > 0 && scope == ((Inet6Address) peer).getScopeId();
        }
        return true;
    }

    // Whether the address is an address of this machine.
    static boolean isOwnAddress(InetAddress address) {
        // Any loopback address counts as own without asking the network interfaces.
        if (address.isLoopbackAddress()) {
            return true;
        }
        try {
            if (address instanceof Inet6Address && address.isLinkLocalAddress()) {
                // the address without scope carries no device to look up
                int scope = ((Inet6Address) address).getScopeId();
                // The scope id of a link-local address names the interface; without it there is no
                // interface to search, so the address is not treated as own.
                NetworkInterface nif = scope > 0 ? NetworkInterface.getByIndex(scope) : null;
                if (nif == null) {
                    return false;
                }
                for (Enumeration<InetAddress> addresses = nif.getInetAddresses(); addresses.hasMoreElements(); ) {
                    if (address.equals(addresses.nextElement())) {
                        return true;
                    }
                }
                return false;
            }
            // getByInetAddress returns the interface bound to the address, or null if no interface
            // of this machine has it.
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (SocketException e) {
            // A failure to list interfaces counts as "not own", so the self-connection check then
            // does not refuse on that address.
            return false;
        }
    }

    // ---- local file validation -----------------------------------------------------------

    private void checkLocalFile(String url, String type) throws PDFConversionException {
        // Drive paths are expected only when the platform separator is '\'.
        File file = toLocalFile(url, File.separatorChar == '\\');
        if (file == null) {
            throw securityError(type + " is not a permitted local file URL");
        }

        File canonical;
        try {
            // Canonicalization resolves ".." segments and symbolic links, so every later test runs
            // on the real target rather than on the spelling in the URL.
            canonical = file.getCanonicalFile();
        } catch (IOException e) {
            throw securityError("unable to resolve file path in " + type);
        }

        // isFile is false for directories and for missing paths, so neither can be converted.
        if (!canonical.isFile()) {
            throw securityError(type + " references a file that does not exist");
        }

        // Converter-generated temporary files are accepted without any allowedFilePaths entry.
        if (isServletFile(canonical)) {
            return;
        }

        // Only an entry that matches and allows counts; a matching "!" entry or no matching entry
        // leads to the refusal below.
        if (matchesFilePathSetting(canonical.getPath())) {
            return;
        }

        throw securityError(type + " references a file path that is not permitted for PDF conversion");
    }

    // Converts a file URL to a local file, or null if the URL is not a plain absolute local path.
    // On Windows only drive paths ("C:\..."), elsewhere only paths starting with '/' are accepted.
    static File toLocalFile(String url, boolean explicitColon) {
        String p = url.substring("file".length() + 1);

        // Percent-encoding, queries, fragments and null characters are not supported.
        if (p.indexOf('%') >= 0 || p.indexOf('?') >= 0 || p.indexOf('#') >= 0 || p.indexOf('\0') >= 0) {
            return null;
        }

        // "//" starts an authority, which must be empty.
        if (p.startsWith("//")) {

            // Find first '/' or '\' after authority:
            int pos = indexOfPathSeparator(p, 2);

            // Anything between "//" and the path is the authority.
            String authority = pos < 0 ? p.substring(2) : p.substring(2, pos);

            if (!authority.isEmpty()) {
                // Remote hosts and UNC shares are not supported.
                return null;
            }

            p = pos < 0 ? "" : p.substring(pos);
        }

        if (explicitColon) {
            // Both separators are accepted in the URL; after this step only '\' remains.
            p = p.replace('/', '\\');

            // allow paths like \C:\windows
            if (windowsUncDrivePattern.matcher(p).matches()) {
                p = p.substring(1);
            }

            // Example: "C:\docs\a.html" becomes a File; "\docs\a.html" has no drive letter and
            // returns null.
            return windowsPathPattern.matcher(p).matches() ? new File(p) : null;
        }

        // A path without a leading '/', as in "file:tmp/a", is relative and refused.
        if (!p.startsWith("/")) {
            return null;
        }

        // Collapse leading slashes into one.
        int c = 0;
        // Counts the leading slashes so that "////etc/x" becomes "/etc/x".
        while (c < p.length() && p.charAt(c) == '/') {
            c++;
        }
        return new File("/" + p.substring(c));
    }

    // Index of the first directory separator at or after `from` ('/' or '\'), or -1.
    private static int indexOfPathSeparator(String path, int from) {
        for (int i = from; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '/' || c == '\\') {
                return i;
            }
        }
        return -1;
    }

    // Whether the file is a converter-generated temporary file
    // (.../CFPDFServiceFileServlet/_cf_pdf/PDFFILE_*.html).
    static boolean isServletFile(File file) {
        // Requires the exact, case-sensitive folder names and at least two parent levels; a bare
        // file name has no parent and is never a temporary file.
        File parent = file.getParentFile();
        File grandParent = parent == null ? null : parent.getParentFile();
        return grandParent != null && servletFilePattern.matcher(file.getName()).matches()
                && "_cf_pdf".equals(parent.getName())
                && "CFPDFServiceFileServlet".equals(grandParent.getName());
    }

    // ---- resource rules ------------------------------------------------------------------

    /**
     * One rule for the resources of a document: it applies to a URL with the given scheme,
     * host, port and path, where null stands for any value. The first matching rule decides.
     */
    public static final class ResourceRule {

        /**
         * Text shown in toString and in logs; for host entries it is the setting name followed by
         * the entry as configured.
         */
        public final String description;
        /**
         * true allows a matching URL, false denies it.
         */
        public final boolean allow;
        public final String scheme;      // null => any scheme
        public final String host;        // null => any host
        public final Integer port;       // null => any port
        public final String path;        // null => any path
        /**
         * Set from usesForwardSlash for file rules and true for host rules.
         */
        public final boolean pathSensitive;

        ResourceRule(String description, boolean allow, String scheme, String host, Integer port,
                String path, boolean pathSensitive) {
            this.description = description;
            this.allow = allow;
            this.scheme = scheme;
            this.host = host;
            this.port = port;
            this.path = path;
            this.pathSensitive = pathSensitive;
        }

        @Override
        public String toString() {
            String d = allow ? "ALLOW " : "DENY ";
            String h = scheme == null ? "*" : scheme;
            h += "://";
            h += host == null ? "*" : host;
            h += port == null ? "" : ":" + port;
            return d + h + (path == null ? "" : path);
        }
    }

    /**
     * Derives the resource rules from this manager's settings for one conversion: ordered,
     * first-match-wins rules.
     *
     * @param sourceUrl        the SourceURL of the conversion (may be null)
     * @param callingServer    information about the calling server (may be null)
     * @param extraFileFolders folders whose files may be referenced
     */
    public List buildResourceRules(String sourceUrl, CallingServerInfo callingServer, String... extraFileFolders) {
        // The list is ordered: the first matching rule decides, so a rule added earlier overrides
        // every later one.
        List<ResourceRule> list = new ArrayList<>();
        // Governs only the allowedFilePaths rules and the folder of the SourceURL file; the
        // SourceURL file itself and the extra folders are added regardless.
        boolean filesAllowed = allowedSchemes.contains("file");

        // A local SourceURL file is allowed.
        File sourceFile = sourceUrl != null && "file".equals(schemeOf(sourceUrl))
                ? toLocalFile(sourceUrl, File.separatorChar == '\\')
                : null;
        // Null when the file cannot be canonicalized; addFileRules then adds only the absolute
        // path.
        File sourceCanonical = canonicalOrNull(sourceFile);
        if (sourceFile != null) {
            // Added before every deny rule, so a SourceURL that is itself a converter temporary
            // file stays readable while the temporary files of other conversions are denied below.
            addFileRules(list, "SourceURL", true, sourceFile, sourceCanonical, false);
        }

        // Cloud instance-metadata endpoints are denied.
        for (String host : metadataAddressStrings) {
            // Denies the metadata hosts on every scheme, port and path, ahead of every
            // allowedHosts rule.
            list.add(new ResourceRule("cloud metadata address", false, null, host, null, null, false));
        }

        // Connections to the service's own port on this machine are denied.
        if (callingServer != null && callingServer.getPort() > 0) {
            // One rule per loopback pattern and local name or address, all on the service port.
            for (String host : loopbackHostNames()) {
                list.add(new ResourceRule("this add-on's own port", false, null, host, callingServer.getPort(), null, false));
            }
        }

        // Temporary files of other conversions are denied.
        list.add(new ResourceRule("another conversion's temporary file", false, "file",
                null, null, "/**/CFPDFServiceFileServlet/_cf_pdf/PDFFILE_*.html",
                usesForwardSlash));

        // deniedHosts
        for (HostEntry e : deniedHostEntries) {
            // Deny rules for scheme-less entries apply to every scheme, so no document scheme set
            // is needed here.
            e.addRules(list, false, null);
        }

        if (filesAllowed) {
            // allowedFilePaths
            addAllowedFilePathRules(list);

            // the folder of a local SourceURL file
            if (sourceCanonical != null && !isServletFile(sourceCanonical)) {
                // Skipped for a temporary file, so its folder, which holds other conversions'
                // files, is not opened.
                addFileRules(list, "folder of the converted file", true,
                        sourceFile.getParentFile(), sourceCanonical.getParentFile(), true);
            }
        }

        // configured folders
        for (String folder : extraFileFolders) {
            if (folder != null && !folder.trim().isEmpty()) {
                File dir = new File(folder.trim());
                addFileRules(list, "configured folder", true, dir, canonicalOrNull(dir), true);
            }
        }

        // allowedHosts
        Set<String> docSchemes = documentSchemes();
        // inline pseudo-schemes need no allow rule
        docSchemes.removeAll(inlineSchemes);
        for (HostEntry e : allowedHostEntries) {
            e.addRules(list, true, docSchemes);
        }

        if (callingServer != null) {
            // origins accepted for SourceURL/BaseURL
            for (String origin : callingServer.getOrigins()) {
                int hostStart = origin.indexOf("://") + 3;
                int portSeparator = origin.lastIndexOf(':');
                // The last ':' is used because the host may be an unbracketed IPv6 literal such as
                // "::1"; hostForUrl then adds the brackets.
                addHostRules(list, "origin of SourceURL/BaseURL", true, origin.substring(0, hostStart - 3),
                        hostForUrl(origin.substring(hostStart, portSeparator)),
                        Integer.parseInt(origin.substring(portSeparator + 1)), null);
            }
            // the calling server on the ports it was accepted on
            for (String host : hostsOf(callingServer)) {
                // Each host under which the calling server is known is combined with each accepted
                // port and each of http and https that is a document scheme.
                for (Integer port : callingServer.getPorts()) {
                    int portValue = port;
                    for (String scheme : httpSchemes) {
                        if (docSchemes.contains(scheme)) {
                            addHostRules(list, "calling ColdFusion server", true, scheme, host, portValue, null);
                        }
                    }
                }
            }
        }

        // The caller gets a read-only view; all rules are in their final order.
        return Collections.unmodifiableList(list);
    }

    /** Schemes for document references: the allowed schemes without "file", plus "data". */
    public Set<String> documentSchemes() {
        // The caller receives a new mutable set on each call.
        Set<String> schemes = new LinkedHashSet<>(allowedSchemes);
        schemes.remove("file");
        schemes.add("data");
        return schemes;
    }

    // Adds one rule per port and path. A port equal to the scheme's default port also gets a
    // rule with port -1, for URLs that leave the port out; no paths means any path.
    private static void addHostRules(List<ResourceRule> list, String type, boolean allow, String scheme,
            String host, int port, List<String> paths) {
        List<Integer> ports = new ArrayList<>();
        if (port >= 0) {
            ports.add(port);
            if (scheme != null && port == ParsedUrl.defaultPort(scheme)) {
                ports.add(-1);
            }
        } else {
            ports.add(null);
        }
        for (Integer p : ports) {
            // A null path list becomes a single null path, one rule per port that matches any
            // path.
            List<String> pathList = paths == null ? Collections.singletonList((String) null) : paths;
            for (String subPath : pathList) {
                list.add(new ResourceRule(type, allow, scheme, host, p, subPath, true));
            }
        }
    }

    // Adds rules for the absolute and the canonical path of a file, or of everything below a
    // folder if includeSubdirs is set.
    private static void addFileRules(List<ResourceRule> list, String type, boolean allow, File file,
            File canonical, boolean includeSubdirs) {
        Set<String> paths = new LinkedHashSet<>();
        // The absolute path keeps the spelling used in documents and the canonical path the
        // resolved target; the set drops the second when both are equal.
        for (File f : new File[] { file == null ? null : file.getAbsoluteFile(), canonical }) {
            if (f == null) {
                continue;
            }
            String path = toFileUrlPath(f.getPath());
            paths.add(includeSubdirs ? (path.endsWith("/") ? path : path + "/") + "**" : path);
        }
        for (String path : paths) {
            list.add(new ResourceRule(type, allow, "file", null, null, path, usesForwardSlash));
        }
    }

    // Adds a rule for each valid allowedFilePaths entry ("!" denies), for the absolute and the
    // canonical form of its folder part followed by the wildcard part.
    private void addAllowedFilePathRules(List<ResourceRule> list) {
        if (allowedFilePaths == null) {
            return;
        }
        String[] entries = allowedFilePaths.split(";");
        for (String raw : entries) {
            String entry = raw.trim();
            // A leading '!' turns the entry into a deny rule; the rest is trimmed again so "! /x"
            // works too.
            boolean deny = entry.startsWith("!");
            String p = deny ? entry.substring(1).trim() : entry;
            p = p.replace('\\', '/');
            // toFilePathPattern decides validity, so entries it refuses, such as relative paths,
            // produce no rules here either.
            if (p.isEmpty() || toFilePathPattern(p) == null) {
                continue;
            }
            // folder part up to the last '/' before the first wildcard
            int star = p.indexOf('*');
            int cut = star < 0 ? p.length() : p.lastIndexOf('/', star) + 1;
            File dir = new File(p.substring(0, cut));
            String rest = p.substring(cut);

            Set<String> paths = new LinkedHashSet<>();
            for (File f : new File[] { dir.getAbsoluteFile(), canonicalOrNull(dir) }) {
                if (f == null) {
                    continue;
                }
                String path = toFileUrlPath(f.getPath());
                // encodeUriPath leaves '*' untouched, so the wildcards of the entry survive into
                // the rule path, unlike host entry paths, which use encodeWildcardPath.
                paths.add(rest.isEmpty() ? path
                        : (path.endsWith("/") ? path : path + "/") + encodeUriPath(rest));
            }
            for (String path : paths) {
                list.add(new ResourceRule("allowedFilePaths " + entry, !deny, "file",
                        null, null, path, usesForwardSlash));
            }
        }
    }

    // File path in URL form: '/' separators, a leading '/', percent-encoded.
    static String toFileUrlPath(String path) {
        // Example on Windows: "C:\a b" becomes "/C:/a%20b".
        String uri = path.replace('\\', '/');
        return encodeUriPath(uri.startsWith("/") ? uri : "/" + uri);
    }

    // Percent-encodes a path as java.net.URI does.
    private static String encodeUriPath(String path) {
        try {
            // The multi-argument URI constructor quotes characters that are illegal in a path, and
            // toASCIIString also escapes non-ASCII characters.
            return new URI(null, null, path, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("unusable path " + path, e);
        }
    }

    // Encodes a path and also escapes '*', so it is not taken as a wildcard.
    private static String encodeWildcardPath(String path) {
        // '*' is legal in a URI path and stays unencoded by encodeUriPath; escaping it makes a
        // literal star in a configured path match only itself.
        return encodeUriPath(path).replace("*", "%2A");
    }

    // ---- shared helpers ------------------------------------------------------------------

    // Host in URL form: IPv6 literals without zone and in brackets.
    private static String hostForUrl(String host) {
        // Drops an IPv6 zone suffix; a ':' left in the host marks an IPv6 literal. Example:
        // "fe80::1%eth0" gives "[fe80::1]", while "h" is unchanged.
        int pct = host.indexOf('%');
        host = pct < 0 ? host : host.substring(0, pct);
        return host.indexOf(':') >= 0 ? "[" + host + "]" : host;
    }

    // Hosts under which the calling server is reached.
    private static Set<String> hostsOf(CallingServerInfo callingServer) {
        Set<String> hosts = new LinkedHashSet<>();
        if (callingServer.getAddress() != null) {
            // The peer address in URL form; for a peer on this machine its local names and
            // interface addresses are added too.
            hosts.add(hostForUrl(unwrapMappedAddress(callingServer.getAddress()).getHostAddress()));
            if (callingServer.isLocalServer()) {
                hosts.addAll(localHostNames());
            }
        }
        return hosts;
    }

    // Names and addresses of this machine, including loopback and wildcard addresses.
    private static Set<String> loopbackHostNames() {
        Set<String> names = new LinkedHashSet<>(Arrays.asList("127.*.*.*", "0.0.0.0", "[::]"));
        names.addAll(localHostNames());
        return names;
    }

    private static Set<String> localHostNames() {
        // Names are collected on a best-effort basis: lookup or interface failures are ignored and
        // only reduce the set.
        Set<String> names = new LinkedHashSet<>(Arrays.asList("localhost", "127.0.0.1", "[::1]"));
        try {
            InetAddress local = InetAddress.getLocalHost();
            // Lowercased so the rules match the lowercased hosts of ParsedUrl.
            names.add(local.getHostName().toLowerCase(Locale.ROOT));
            names.add(local.getCanonicalHostName().toLowerCase(Locale.ROOT));
        } catch (UnknownHostException | SecurityException e) {
            // no configured name
        }
        try {
            for (Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces(); nifs != null
                    && nifs.hasMoreElements(); ) {
                for (Enumeration<InetAddress> ads = nifs.nextElement().getInetAddresses(); ads
                        .hasMoreElements(); ) {
                    // Interface addresses in URL form, with IPv6 zones removed and brackets added
                    // by hostForUrl.
                    names.add(hostForUrl(ads.nextElement().getHostAddress()));
                }
            }
        } catch (SocketException e) {
            // interface list incomplete
        }
        return names;
    }

    private static File canonicalOrNull(File file) {
        if (file == null) {
            return null;
        }
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            // A path that cannot be resolved yields null; callers then use the absolute path
            // alone.
            return null;
        }
    }

    // Comma-separated schemes, lowercased, without empty entries.
    private static Set<String> parseSchemes(String schemes) {
        Set<String> result = new LinkedHashSet<>();
        if (schemes != null) {
            for (String s : schemes.split(",")) {
                // Lowercased with Locale.ROOT so scheme comparison does not depend on the default
                // locale.
                s = s.trim().toLowerCase(Locale.ROOT);
                if (!s.isEmpty()) {
                    result.add(s);
                }
            }
        }
        return Collections.unmodifiableSet(result);
    }

    // returns false if there is no rule (match => setting)
    private boolean matchesFilePathSetting(String path) {
        // Only an explicit allow counts; a deny (false) or no match (null) both give false.
        return Boolean.TRUE.equals(findFilePathSetting(path));
    }

    // Decision of the first allowedFilePaths entry that matches the path: false if it denies
    // it, true if it allows it, null if no entry matches.
    private Boolean findFilePathSetting(String path) {
        if (allowedFilePaths == null) {
            return null;
        }
        String[] entries = allowedFilePaths.split(";");
        for (String raw : entries) {
            String entry = raw.trim();
            boolean deny = entry.startsWith("!");
            Pattern pattern = toFilePathPattern(deny ? entry.substring(1).trim() : entry);
            if (pattern != null && pattern.matcher(path).matches()) {
                return !deny;
            }
        }
        return null;
    }

    // Turns an allowedFilePaths entry into a pattern for canonical paths, or null with a
    // warning if the entry is not absolute or cannot be resolved.
    static Pattern toFilePathPattern(String entry) {
        if (entry.isEmpty()) {
            return null;
        }

        // Either separator may be used
        String sp = File.separator;
        // Either separator in the setting is turned into the platform separator before the split.
        String path = entry.replace('/', sp.charAt(0)).replace('\\', sp.charAt(0));
        // prefix is the folder part without wildcards
        int star = path.indexOf('*');
        // Same split as in addAllowedFilePathRules: the folder ends at the last separator before
        // the first '*'.
        int cut = star < 0 ? path.length() : path.lastIndexOf(sp.charAt(0), star) + 1;
        File prefix = new File(path.substring(0, cut));
        // A relative folder would depend on the working directory, so such an entry is ignored.
        if (!prefix.isAbsolute()) {
            PdfLogger.log(Level.WARNING, "Ignoring allowedFilePaths entry that is not an absolute path: " + entry);
            return null;
        }
        String folder;
        try {
            // The folder is canonicalized because checkLocalFile compares canonical paths;
            // "/data/../srv/" becomes "/srv".
            folder = prefix.getCanonicalPath();
        } catch (IOException e) {
            PdfLogger.log(Level.WARNING, "Ignoring unresolvable allowedFilePaths entry: " + entry);
            return null;
        }
        String glob = path.substring(cut);
        if (!glob.isEmpty() && !folder.endsWith(sp)) {
            folder += sp;
        }
        // On Windows file names are case insensitive
        int flags = sp.charAt(0) == '\\' ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
        return Pattern.compile(Pattern.quote(folder) + globToRegex(glob), flags);
    }

    // "**" matches anything, "*" one or more characters other than a separator.
    private static String globToRegex(String value) {
        // sb collects the regex; buff collects the literal text since the last '*' and is quoted
        // as a whole.
        StringBuilder sb = new StringBuilder();
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '*') {
                sb.append(Pattern.quote(buff.toString()));
                buff = new StringBuilder();
                // A double star consumes both characters. Example: "a**b" becomes the quoted "a",
                // then ".*", then the quoted "b"; "a*b" uses the one-or-more non-separator class
                // instead.
                if (i + 1 < value.length() && value.charAt(i + 1) == '*') {
                    sb.append(".*");
                    i++;
                } else {
                    sb.append("[^/\\\\]+");
                }
            } else {
                buff.append(c);
            }
        }
        sb.append(Pattern.quote(buff.toString()));
        return sb.toString();
    }

    // ---- host entries --------------------------------------------------------------------

    // Origin of an http/https URL ("<scheme>://<host>:<port>") with the default port made
    // explicit, or null.
    static String originOf(String url) {
        ParsedUrl u = url != null && httpSchemes.contains(schemeOf(url)) ? ParsedUrl.parse(url) : null;
        return u == null ? null : u.scheme + "://" + u.host + ":" + u.port;
    }

    private static boolean matchesHostEntry(List<HostEntry> entries, String url) {
        if (entries.isEmpty()) {
            return false;
        }
        // A URL that ParsedUrl cannot parse or that has no host matches no entry.
        ParsedUrl candidate = ParsedUrl.parse(url);
        if (candidate == null) {
            return false;
        }
        for (HostEntry e : entries) {
            if (e.matches(candidate)) {
                return true;
            }
        }
        return false;
    }

    private static List<HostEntry> parseHostEntries(String spec, String setting) {
        List<HostEntry> result = new ArrayList<>();
        if (spec != null) {
            for (String part : spec.split(",")) {
                part = part.trim();
                if (!part.isEmpty()) {
                    HostEntry entry = HostEntry.parseHostEntry(part);
                    if (entry != null) {
                        result.add(entry);
                    } else {
                        // Invalid entries are logged with the setting name and skipped; the other
                        // entries still take effect.
                        PdfLogger.log(Level.WARNING, "Ignoring invalid " + setting + " entry: " + part);
                    }
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    private static String ipToString(byte[] address) {
        try {
            // The result is always parsed from bytes of valid length here, so the exception wraps
            // a case that the callers' inputs do not produce.
            return InetAddress.getByAddress(address).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // Bytes of an IP literal, or null if the host is not one.
    private static byte[] resolveIpLiteral(String host) {
        // Hosts without ':' must look like a dotted quad; anything else is a name and is not
        // resolved here.
        if (host.indexOf(':') < 0 && !ipv4Pattern.matcher(host).matches()) {
            return null;
        }
        try {
            // IPv6 literals are passed in brackets; the result is 4 or 16 bytes depending on the
            // form.
            return InetAddress.getByName(host.indexOf(':') >= 0 ? "[" + host + "]" : host).getAddress();
        } catch (UnknownHostException e) {
            return null; // malformed literal never matches anything
        }
    }

    // Whether the address is a cloud metadata address, also in an IPv6 form that embeds it.
    static boolean isMetadataAddress(InetAddress address) {
        // The set holds the metadata addresses in their parsed form, so equivalent spellings of
        // the same address match.
        if (metadataAddresses.contains(address)) {
            return true;
        }
        byte[] bytes = address.getAddress();
        if (bytes.length != 16) {
            return false;
        }
        // Checks IPv4 addresses carried inside IPv6 forms, so a metadata address wrapped in such a
        // form is caught as well.
        for (byte[] embedded : embeddedIpv4Addresses(bytes)) {
            try {
                if (metadataAddresses.contains(InetAddress.getByAddress(embedded))) {
                    return true;
                }
            } catch (UnknownHostException e) {
                // A conversion failure counts as a match, so the address is refused.
                return true;
            }
        }
        return false;
    }

    private static Set<InetAddress> parseAddresses(String... addresses) {
        Set<InetAddress> result = new LinkedHashSet<>();
        for (String address : addresses) {
            try {
                result.add(InetAddress.getByName(address));
            } catch (UnknownHostException e) {
                // A built-in address that fails to parse stops class initialization.
                throw new IllegalStateException("invalid built-in address " + address, e);
            }
        }
        return Collections.unmodifiableSet(result);
    }

    // Whether the address is not publicly routable: loopback, link-local, multicast, wildcard,
    // site-local, a reserved range, or an IPv6 form that embeds such an IPv4 address.
    static boolean isRestrictedAddress(InetAddress address) {
        // These JDK tests cover the common cases for both families; the byte checks below add the
        // ranges they do not cover.
        if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isMulticastAddress()
                || address.isAnyLocalAddress() || address.isSiteLocalAddress()) {
            return true;
        }
        byte[] bytes = address.getAddress();
        if (bytes.length == 4) {
            return isReservedIpv4(bytes);
        }
        if (bytes.length != 16) {
            // An address of neither 4 nor 16 bytes counts as restricted.
            return true;
        }
        if (isReservedIpv6(bytes)) {
            return true;
        }
        for (byte[] embedded : embeddedIpv4Addresses(bytes)) {
            try {
                if (isRestrictedAddress(InetAddress.getByAddress(embedded))) {
                    return true;
                }
            } catch (UnknownHostException e) {
                // A conversion failure counts as restricted.
                return true;
            }
        }
        return false;
    }

    // Reserved, private, shared, documentation and multicast IPv4 ranges.
    private static boolean isReservedIpv4(byte[] bytes) {
        // The fourth byte is never needed, because every range tested here is decided by the first
        // three bytes.
        int b0 = bytes[0] & 0xff;
        int b1 = bytes[1] & 0xff;
        int b2 = bytes[2] & 0xff;
        if (b0 == 0 || b0 == 10 || b0 == 127) {
            return true;
        }
        if (b0 == 100 && b1 >= 64 && b1 <= 127) {
            return true;
        }
        if (b0 == 169 && b1 == 254) {
            return true;
        }
        if (b0 == 172 && b1 >= 16 && b1 <= 31) {
            return true;
        }
        if (b0 == 192 && b1 == 168) {
            return true;
        }
        if (b0 == 192 && b1 == 0 && (b2 == 0 || b2 == 2)) {
            return true;
        }
        if (b0 == 192 && b1 == 88 && b2 == 99) {
            return true;
        }
        if (b0 == 198 && (b1 == 18 || b1 == 19)) {
            return true;
        }
        if (b0 == 198 && b1 == 51 && b2 == 100) {
            return true;
        }
        if (b0 == 203 && b1 == 0 && b2 == 113) {
            return true;
        }
        // Every address whose first byte is 224 or more is restricted.
        return b0 >= 224;
    }

    // Unique-local, link/site-local, multicast, documentation, discard and local NAT64 IPv6 ranges.
    private static boolean isReservedIpv6(byte[] bytes) {
        int b0 = bytes[0] & 0xff;
        int b1 = bytes[1] & 0xff;
        // Clearing the lowest bit makes the first bytes 0xfc and 0xfd both match.
        if ((b0 & 0xfe) == 0xfc) {
            return true;
        }
        // The top two bits of the second byte at 10 or 11 give fe80 through feff; fe40 has 01 and
        // does not match.
        if (b0 == 0xfe && (b1 & 0xc0) >= 0x80) {
            return true;
        }
        if (b0 == 0xff) {
            return true;
        }
        if (b0 == 0x20 && b1 == 0x01 && (bytes[2] & 0xff) == 0x0d && (bytes[3] & 0xff) == 0xb8) {
            return true;
        }
        // Compares the first eight bytes only; the remaining eight may be anything.
        if (b0 == 0x01 && b1 == 0 && allZero(bytes, 2, 8)) {
            return true;
        }
        // Compares the first six bytes against a fixed prefix; the rest of the address may be
        // anything.
        return b0 == 0 && b1 == 0x64 && (bytes[2] & 0xff) == 0xff && (bytes[3] & 0xff) == 0x9b
                && bytes[4] == 0 && bytes[5] == 1;
    }

    // IPv4 addresses embedded in an IPv6 address: mapped, compatible, NAT64, 6to4, Teredo
    // (server and inverted client address) and ISATAP forms.
    private static byte[][] embeddedIpv4Addresses(byte[] bytes) {
        // The last four bytes hold the IPv4 address in the mapped, compatible, NAT64 and ISATAP
        // forms.
        byte[] last = Arrays.copyOfRange(bytes, 12, 16);
        if (allZero(bytes, 0, 10) && (bytes[10] & 0xff) == 0xff && (bytes[11] & 0xff) == 0xff) {
            return new byte[][] { last };
        }
        if (allZero(bytes, 0, 12)) {
            return new byte[][] { last };
        }
        if ((bytes[0] & 0xff) == 0 && (bytes[1] & 0xff) == 0x64 && (bytes[2] & 0xff) == 0xff
                && (bytes[3] & 0xff) == 0x9b && allZero(bytes, 4, 12)) {
            return new byte[][] { last };
        }
        if ((bytes[0] & 0xff) == 0x20 && (bytes[1] & 0xff) == 0x02) {
            // In the 6to4 form the IPv4 address sits in bytes 2 to 5.
            return new byte[][] { Arrays.copyOfRange(bytes, 2, 6) };
        }
        if ((bytes[0] & 0xff) == 0x20 && (bytes[1] & 0xff) == 0x01 && bytes[2] == 0 && bytes[3] == 0) {
            byte[] client = new byte[4];
            for (int i = 0; i < 4; i++) {
                // Teredo stores the client address bit-inverted; for example a stored byte 0xf5
                // becomes 0x0a.
                client[i] = (byte) ~bytes[12 + i];
            }
            return new byte[][] { Arrays.copyOfRange(bytes, 4, 8), client };
        }
        // The 0xfd mask lets byte 8 be 0x00 or 0x02, so both variants of the interface identifier
        // are recognized.
        if ((bytes[8] & 0xfd) == 0 && bytes[9] == 0 && (bytes[10] & 0xff) == 0x5e && (bytes[11] & 0xff) == 0xfe) {
            return new byte[][] { last };
        }
        // An empty array means no embedded address; callers then decide on the IPv6 address alone.
        return new byte[0][];
    }

    // An IPv4-mapped IPv6 address as IPv4 address; other addresses unchanged.
    private static InetAddress unwrapMappedAddress(InetAddress address) {
        byte[] bytes = address.getAddress();
        // Only the mapped form is unwrapped; compatible and other embedding forms are returned
        // unchanged.
        if (bytes.length == 16 && allZero(bytes, 0, 10) && (bytes[10] & 0xff) == 0xff && (bytes[11] & 0xff) == 0xff) {
            try {
                return InetAddress.getByAddress(Arrays.copyOfRange(bytes, 12, 16));
            } catch (UnknownHostException e) {
                return address;
            }
        }
        return address;
    }

    // Whether the bytes from `from` (inclusive) to `to` (exclusive) are all zero.
    private static boolean allZero(byte[] bytes, int from, int to) {
        for (int i = from; i < to; i++) {
            if (bytes[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /** One entry of allowedHosts or deniedHosts: a host, a URL prefix or an IP range. */
    static final class HostEntry {

        private final String scheme;         // null = any scheme
        private final String host;           // lowercase, no brackets; null for IP ranges
        /**
         * Always the effective port for scheme entries, since ParsedUrl applies the default; -1
         * for plain hosts, IP ranges and schemes without a handler.
         */
        private final int port;              // -1 = any
        /**
         * Already normalized by ParsedUrl; compared segment-wise in matches.
         */
        private final String pathPrefix;     // null = any path
        private final byte[] prefixBytes;    // null for host entries
        private final int prefixLength;      // prefix length in bits of an IP range
        /**
         * Set after parsing by parseHostEntry and used only in rule descriptions.
         */
        private String originalSpec;        // as in settings

        private HostEntry(String scheme, String host, int port, String pathPrefix,
                byte[] prefixBytes, int prefixLength) {
            this.scheme = scheme;
            this.host = host;
            this.port = port;
            this.pathPrefix = pathPrefix;
            this.prefixBytes = prefixBytes;
            this.prefixLength = prefixLength;
        }

        // null for invalid entries
        // host => any scheme, port and path
        // scheme://host[:port][/path][/*] => URL prefix
        // scheme://ip/length => IP range
        static HostEntry parseHostEntry(String spec) {
            String stripped = spec.endsWith("/*") ? spec.substring(0, spec.length() - "/*".length()) : spec;
            if (stripped.indexOf('*') >= 0 || stripped.indexOf('?') >= 0) {
                // wildcards are only allowed as a trailing "/*"
                return null;
            }
            HostEntry parsedEntry = parseSpec(spec);
            if ( parsedEntry != null ) {
                parsedEntry.originalSpec = spec;
            }
            return parsedEntry;
        }

        private static HostEntry parseSpec(String spec) {
            int sep = spec.indexOf("://");
            if (sep < 0) {
                // plain host
                String host = normalizeHost(spec.toLowerCase(Locale.ROOT));
                if (host.isEmpty() || host.indexOf('/') >= 0) {
                    return null;
                }
                return new HostEntry(null, host, -1, null, null, 0);
            }

            String scheme = spec.substring(0, sep).toLowerCase(Locale.ROOT);
            String rest = spec.substring(sep + 3);

            // IP range?
            int slash = rest.lastIndexOf('/');
            if (slash > 0 && prefixLengthPattern.matcher(rest.substring(slash + 1)).matches()) {
                String ip = normalizeHost(rest.substring(0, slash));
                byte[] bytes = resolveIpLiteral(ip);
                if (bytes != null) {
                    int length = Integer.parseInt(rest.substring(slash + 1));
                    // A prefix longer than the address, such as 33 bits for IPv4, makes the entry
                    // invalid.
                    if (length > bytes.length * 8) {
                        return null;
                    }
                    // A range has no host, port or path, so it matches on the scheme and the
                    // address bits alone.
                    return new HostEntry(scheme, null, -1, null, bytes, length);
                }
                // fall through: e.g. host with numeric path "host.com/123"
            }

            // host[:port] with an optional path; a trailing "/*" allows any path
            boolean entireRequestPath = spec.endsWith("/*");
            ParsedUrl parsed = ParsedUrl.parse(entireRequestPath
                    ? spec.substring(0, spec.length() - "/*".length()) : spec);
            // Compares the lowercased scheme of the spec with the scheme ParsedUrl found; a spec
            // without a host returns null from ParsedUrl.
            if (parsed == null || !parsed.scheme.equals(scheme)) {
                return null;
            }
            return new HostEntry(scheme, parsed.host, parsed.port,
                    entireRequestPath || parsed.emptyPath ? null : parsed.path, null, 0);
        }

        // Adds the resource rules of this entry. An IP range becomes one rule per address (or
        // per IPv4 wildcard pattern); a range too large for that is skipped with a warning. A
        // scheme-less host is denied on any scheme and allowed on the given document schemes.
        void addRules(List<ResourceRule> rules, boolean allow, Set<String> docSchemes) {
            String type = (allow ? "allowedHosts" : "deniedHosts") +
                    " " + this.originalSpec;

            if (prefixBytes != null) {
                // Deny ranges use a full wildcard in the last octet; allow ranges list it value by
                // value, see expandAddresses.
                List<String> ips = expandAddresses(allow);
                if (ips == null) {
                    PdfLogger.log(Level.WARNING, "The " + type + " range is checked for SourceURL/BaseURL " +
                            "only, not for the resources of a document; list single addresses or " +
                            "smaller IPv4 ranges instead.");
                    // Such a range stays effective for checkUrl through matches but produces no
                    // resource rule.
                    return;
                }
                for (String ip : ips) {
                    rules.add(new ResourceRule(type, allow, scheme, ip, null, null, true));
                }
                return;
            }

            List<String> paths = null;
            if (pathPrefix != null) {
                paths = new ArrayList<>();

                String path = encodeWildcardPath(pathPrefix);
                paths.add(path);
                if (!path.endsWith("/")) {
                    paths.add(path + "/**"); // exact path or anything below it
                }
            }
            if (scheme != null) {
                // For an entry without a default port, port -1 becomes a rule for any port.
                addHostRules(rules, type, allow, scheme, hostForUrl(host), port, paths);
                return;
            }
            if (!allow) {
                // A scheme-less deny entry denies the host on every scheme and port.
                rules.add(new ResourceRule(type, false, null, hostForUrl(host), null, null, true));
            } else {
                // A scheme-less allow entry is limited to the document schemes, so it never opens
                // file URLs or an inline scheme.
                for (String docScheme : docSchemes) {
                    rules.add(new ResourceRule(type, true, docScheme, hostForUrl(host), null, null, true));
                }
            }
        }

        // The addresses of an IP range in URL form, with "*" for whole IPv4 octets (except the
        // last octet of allow rules), or null if the range is too large.
        private List<String> expandAddresses(boolean allow) {
            if (prefixBytes.length != 4) {
                // An IPv6 entry is used only as a single full-length address; any shorter IPv6
                // prefix returns null.
                if (prefixLength != prefixBytes.length * 8) { // IPv6 ranges are not expanded
                    return null;
                }
                return Collections.singletonList(hostForUrl(ipToString(prefixBytes)));
            }
            List<List<String>> applicableEntries = new ArrayList<>();
            int total = 1;
            for (int octet = 0; octet < 4; octet++) {
                // Number of prefix bits falling in this octet, between 0 and 8. Example for /20:
                // 8, 8, 4 and 0.
                int bits = Math.max(0, Math.min(8, prefixLength - octet * 8));
                List<String> values = new ArrayList<>();
                // A fully free octet becomes "*", except the last octet of an allow range, which
                // is listed value by value.
                if (bits == 0 && (!allow || octet != 3)) {
                    values.add("*");
                } else {
                    // Example for 4 bits: the mask is 0xF0, so byte 0x35 gives start 0x30 (48) and
                    // end 0x3F (63), sixteen values.
                    int mask = (0xFF << (8 - bits)) & 0xFF;
                    int start = prefixBytes[octet] & mask;
                    int end = start | (~mask & 0xFF);
                    for (int v = start; v <= end; v++) {
                        values.add(Integer.toString(v));
                    }
                }
                total *= values.size();
                applicableEntries.add(values);
            }
            // Example: an allow /20 gives 16 values times 256 for the last octet, 4096 rules,
            // which passes; /19 gives 8192 and returns null. A deny /16 gives one pattern such as
            // "10.1.*.*".
            if (total > 4096) {
                return null;
            }
            // Starts from one empty prefix and appends each octet's values, building the cross
            // product.
            List<String> ips = new ArrayList<>(Collections.singletonList(""));
            for (List<String> octets : applicableEntries) {
                List<String> extended = new ArrayList<>();
                for (String prefix : ips) {
                    for (String v : octets) {
                        extended.add(prefix.isEmpty() ? v : prefix + "." + v);
                    }
                }
                ips = extended;
            }
            return ips;
        }

        boolean matches(ParsedUrl parsed) {
            if (scheme != null && !scheme.equals(parsed.scheme)) {
                return false;
            }
            if (prefixBytes != null) {
                // Host names never match a range; only IP literals are compared.
                byte[] host = resolveIpLiteral(parsed.host);
                if (host == null || host.length != prefixBytes.length) {
                    return false; // IPv4 entry never matches an IPv6 address
                }
                return matchesPrefix(host);
            }
            // Host names compare as strings, literals by value; a port of -1 in the entry matches
            // every port.
            if (!(sameHost(host, parsed.host) && (port == -1 || port == parsed.port))) {
                return false;
            }
            if (pathPrefix == null) {
                return true;
            }
            // prefix ending at a segment boundary
            return parsed.path.startsWith(pathPrefix)
                    && (parsed.path.length() == pathPrefix.length()
                            || parsed.path.charAt(pathPrefix.length()) == '/');
        }

        private boolean matchesPrefix(byte[] host) {
            // Bit i of the prefix lies in byte i/8 at position i%8 from the top. Example: a /12
            // compares all of byte 0 and the top four bits of byte 1; a /0 matches every address
            // of the same family.
            for (int i = 0; i < prefixLength; i++) {
                int mask = 0x80 >> (i % 8);
                if ((host[i / 8] & mask) != (prefixBytes[i / 8] & mask)) {
                    return false;
                }
            }
            return true;
        }

        private static boolean sameHost(String one, String two) {
            if (one.equals(two)) {
                return true;
            }
            // lexically different IP literals can denote the same address
            byte[] b1 = resolveIpLiteral(one);
            byte[] b2 = b1 == null ? null : resolveIpLiteral(two);
            return b2 != null && Arrays.equals(b1, b2);
        }
    }

    // ---- URL parsing / normalization -----------------------------------------------------

    static final class ParsedUrl {

        final String scheme;   // lowercase
        final String host;     // lowercase, no brackets
        final int port;        // effective port (default applied)
        /**
         * Normalized means dot segments removed by URI.normalize.
         */
        final String path;     // normalized path, "/" if empty
        final boolean emptyPath;

        private ParsedUrl(String scheme, String host, int port, String path, boolean emptyPath) {
            this.scheme = scheme;
            this.host = host;
            this.port = port;
            this.path = path;
            this.emptyPath = emptyPath;
        }

        // null if the URL cannot be parsed or has no scheme or host
        static ParsedUrl parse(String url) {
            try {
                // normalize removes "." and ".." segments before the path is read.
                URI u = new URI(url).normalize();
                // getHost is null for registry-based authorities such as "a_b", so such URLs are
                // not parsed.
                if (u.getScheme() == null || u.getHost() == null) {
                    return null;
                }
                String scheme = u.getScheme().toLowerCase(Locale.ROOT);
                int port = u.getPort() != -1 ? u.getPort() : defaultPort(scheme);
                String path = u.getPath() == null ? "" : u.getPath();
                return new ParsedUrl(scheme, normalizeHost(u.getHost()), port,
                        path.isEmpty() ? "/" : path, path.isEmpty());
            } catch (URISyntaxException e) {
                return null;
            }
        }

        private static int defaultPort(String scheme) {
            // Builds a URL only to ask its handler for the default port; a scheme without a
            // handler gives -1.
            URL u = toUrl(scheme + "://host");
            // the default port of the scheme's URL handler, -1 if there is none
            return u == null ? -1 : u.getDefaultPort();
        }
    }

    private static String normalizeHost(String host) {
        // Lowercased with Locale.ROOT, then brackets are removed so IPv6 literals match in bare
        // form.
        String lowercase = host.toLowerCase(Locale.ROOT);
        // strip the brackets of IPv6 literals
        if (lowercase.startsWith("[") && lowercase.endsWith("]")) {
            lowercase = lowercase.substring(1, lowercase.length() - 1);
        }
        return lowercase;
    }

    // ---- helpers -------------------------------------------------------------------------

    // null for non-absolute URLs
    static String schemeOf(String url) {
        Matcher m = schemePattern.matcher(url);
        // Anchored at the start, so only a leading scheme counts; note that a Windows path such as
        // "C:\x" yields the scheme "c".
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : null;
    }

    private static PDFConversionException securityError(String detail) {
        // Every refusal in this class uses status 400 with the detail text.
        return new PDFConversionException(400, detail);
    }

    // Port of a URL, its scheme's default port if it has none, or -1.
    private static int portOf(String url) {
        URL u = toUrl(url);
        if (u == null) {
            return -1;
        }
        // The explicit port, or the handler's default port when none is given.
        return u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
    }

    /** The ColdFusion server that called the service, and the origins accepted for it. */
    public static final class CallingServerInfo {

        private final InetAddress address;
        private final int port;             // port of the PDF service
        private final boolean localServer;   // whether the calling server runs on this machine
        /**
         * Filled only by withAcceptedOrigin; the public constructor starts with an empty set.
         */
        private final Set<Integer> acceptedPorts;           // ports accepted as the calling server
        private final Set<String> acceptedOrigins;      // origins accepted for SourceURL/BaseURL (see originOf)

        public CallingServerInfo(InetAddress address, int port) {
            this(address, port, Collections.emptySet(), Collections.emptySet());
        }

        private CallingServerInfo(InetAddress address, int port, Set<Integer> acceptedPorts,
                Set<String> acceptedOrigins) {
            this.address = address;
            this.port = port;
            // Computed once, when the object is built, from the interfaces of this machine at that
            // moment.
            this.localServer = address != null && isOwnAddress(unwrapMappedAddress(address));
            this.acceptedPorts = acceptedPorts;
            this.acceptedOrigins = acceptedOrigins;

        }

        // Adds the origin of an http(s) URL accepted as calling server or allowed host; the
        // port of a URL accepted as calling server is added to the ports as well.
        public CallingServerInfo withAcceptedOrigin(String url, Acceptance acceptance) {
            // Returns this unchanged for URLs without an http(s) origin and for results other than
            // CALLING_SERVER and ALLOWED_HOST.
            String origin = originOf(url);
            if (origin == null || !(acceptance == Acceptance.CALLING_SERVER
                    || acceptance == Acceptance.ALLOWED_HOST)) {
                return this;
            }
            // Copies the sets into a new object, so earlier instances keep their own origins and
            // ports.
            Set<String> origins = new LinkedHashSet<>(acceptedOrigins);
            origins.add(origin);
            Set<Integer> ports = new LinkedHashSet<>(acceptedPorts);
            int urlPort = portOf(url);
            // Only URLs accepted as the calling server add their port; ALLOWED_HOST only adds the
            // origin, and -1 is never added.
            if (acceptance == Acceptance.CALLING_SERVER && urlPort > 0) {
                ports.add(urlPort);
            }
            return new CallingServerInfo(address, port,
                    Collections.unmodifiableSet(ports), Collections.unmodifiableSet(origins));
        }

        Set<String> getOrigins() {
            return acceptedOrigins;
        }

        Set<Integer> getPorts() {
            return acceptedPorts;
        }

        public InetAddress getAddress() {
            return address;
        }

        boolean isLocalServer() {
            return this.localServer;
        }

        int getPort() {
            return this.port;
        }
    }

    // The result of checking a URL.
    public enum Acceptance {
        /**
         * EMPTY for no URL, NO_HOST for references without an authority, LOCAL_FILE for an
         * accepted file, and the other three for accepted hosts.
         */
        EMPTY, CALLING_SERVER, ALLOWED_HOST, PUBLIC, LOCAL_FILE, NO_HOST
    }
}
