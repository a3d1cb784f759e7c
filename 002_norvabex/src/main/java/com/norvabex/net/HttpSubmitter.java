/*
 * Provides static HTTP helpers for three flows: checking for, downloading and reporting on product
 * updates; zipping local files with an optional user message and uploading the archive; and
 * submitting feedback with attachments to a platform API. Update checks build a query from the
 * current ModuleInfo, with the version packed by toVersionCode and the OS and architecture
 * normalized, send it through an IHttpClient and turn the JSON reply into an empty set or a set of
 * one DownloadFile. Feedback is a two-step sequence: postPlatformFeedbackSubmit must run first,
 * because the id, upload token and request id it returns address and authorize
 * postPlatformFeedbackAttachments. Replies that are read pass through validateResponseBody, which
 * treats a JSON object with "ok" false as a failure, while telemetry posts run on daemon threads
 * and discard every error.
 */
package com.norvabex.net;

import com.norvabex.StringUtil;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.StreamUtil;
import com.norvabex.io.ZipCompressor;
import com.norvabex.net.http.HttpClientFactory;
import com.norvabex.net.http.HttpHeaderKey;
import com.norvabex.net.http.HttpParamList;
import com.norvabex.net.http.HttpResponse;
import com.norvabex.net.http.HttpUtil;
import com.norvabex.net.http.IHttpClient;
import com.norvabex.util.Checker;
import com.norvabex.util.ModuleInfo;
import com.norvabex.util.logging.LogUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.osgi.framework.Version;

/**
 * Utility class for send zip file to server side, update checks and feedback submission.
 */
public class HttpSubmitter {
	
	/** Skips lock files when compressing. */
	private static final class Filter implements FileFilter {
		/**
		 * Directories pass whatever their name, so only plain files are tested; a file is rejected
		 * when "lck" appears anywhere in its name, not only as an extension.
		 */
		@Override
		public boolean accept(File path) {
			if (path.isDirectory()) return true;
			String name = path.getName();
			return !name.contains("lck");
		}
	}
	
	/**
	 * Shared by every static method; most log calls are guarded by a level check so their message
	 * strings are built only when that level is enabled.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(HttpSubmitter.class);

	/** Default update service base when {@value #UPDATE_BASE_URL_PROPERTY} is unset or blank. */
	public static final String GARMEDOR_COM_BASE_URL = "https://product.example";

	/** If set and non-blank, overrides the update service base URL (see System property). */
	public static final String UPDATE_BASE_URL_PROPERTY = "garmedor.updates.baseUrl";

	/** Query and body field name for the licence. */
	public static final String LICENCE_FIELD = "licence";

	/** Default base for feedback endpoints ({@code /api/feedback/...}) when {@value #PLATFORM_API_BASE_PROPERTY} is unset or blank. */
	public static final String PLATFORM_API_BASE = "https://platform.example/api";

	/** If set and non-blank, overrides the feedback platform API base URL (see System property). */
	public static final String PLATFORM_API_BASE_PROPERTY = "garmedor.platform.apiBase";

	/**
	 * One stateless filter instance, reused by each prepareZip call.
	 */
	private static final FileFilter FILTER = new Filter();

	/** Effective update service base URL. */
	public static String updateBaseUrl() {
		// The system property is read on every call, so a change at runtime applies to the next
		// request; surrounding whitespace is trimmed, and a null or whitespace-only value falls
		// back to the default.
		String value = System.getProperty(UPDATE_BASE_URL_PROPERTY);
		if (value != null && !value.isBlank()) {
			return value.trim();
		}
		return GARMEDOR_COM_BASE_URL;
	}

	/** Effective feedback platform API base. */
	public static String platformApiBase() {
		// Resolved like updateBaseUrl: read on each call, trimmed, and replaced by the default
		// when null or blank; callers append paths such as "/feedback/submit" straight onto the
		// returned text.
		String value = System.getProperty(PLATFORM_API_BASE_PROPERTY);
		if (value != null && !value.isBlank()) {
			return value.trim();
		}
		return PLATFORM_API_BASE;
	}

	/** Packs up to three numeric segments as major×10000 + minor×100 + micro; non-numeric segments are skipped. */
	public static int toVersionCode(String moduleVersion) {
		if (StringUtil.isEmpty(moduleVersion)) return 0;
		int major = 0;
		int minor = 0;
		int micro = 0;
		int n = 0;
		for (String part : moduleVersion.split("\\.")) {
			if (part.isEmpty()) continue;
			try {
				int v = Integer.parseInt(part);
				if (n == 0) major = v;
				else if (n == 1) minor = v;
				else if (n == 2) micro = v;
				// The counter advances only after a successful parse, so skipped segments do not
				// take a slot.
				n++;
				if (n == 3) break;
			} catch (NumberFormatException e) {
				// skip segment
			}
		}
		return major * 10_000 + minor * 100 + micro;
	}

	/** Normalizes the OS name to an API enum value; unknown values coerce to linux. */
	public static String normalizeUpdateApiOs(String raw) {
		// A null value maps to "linux" without logging; other values are trimmed and lower-cased
		// with the root locale before matching, so " Darwin " becomes "mac".
		if (raw == null) {
			return "linux";
		}
		String s = raw.trim().toLowerCase(Locale.ROOT);
		if ("win".equals(s) || "windows".equals(s)) {
			return "windows";
		}
		if ("mac".equals(s) || "macos".equals(s) || "darwin".equals(s)) {
			return "mac";
		}
		if ("linux".equals(s)) {
			return "linux";
		}
		// Reached only when no alias matched; the fallback is logged at debug level only.
		if (LOG.isDebugEnabled()) {
			LOG.debug("Unrecognized update API os, using linux: " + raw);
		}
		return "linux";
	}

	/** Normalizes the architecture to an API enum value; unknown values coerce to x64. */
	public static String normalizeUpdateApiArch(String raw) {
		// Same pattern as the OS mapping: null gives "x64", input is trimmed and lower-cased, so
		// "AMD64" gives "x64" and "aarch64" gives "arm64".
		if (raw == null) {
			return "x64";
		}
		String s = raw.trim().toLowerCase(Locale.ROOT);
		if ("aarch64".equals(s) || "arm64".equals(s)) {
			return "arm64";
		}
		if ("x86_64".equals(s) || "amd64".equals(s) || "x64".equals(s)) {
			return "x64";
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Unrecognized update API arch, using x64: " + raw);
		}
		return "x64";
	}


	/**
	 * Rejects non-http(s) URLs and null parameters before any client is created. The client is
	 * closed in the finally block whether the post succeeds or throws, and a non-200 status or an
	 * "ok": false body surfaces as an IOException from handleResponse.
	 */
	public static final void postRequest(URL url, HttpParamList params) 
			throws NullPointerException, IllegalArgumentException, IOException {
		
		// Parameter checks...
		//
		checkUrl(url);
		Checker.notNull(params, "params");
		if (LOG.isInfoEnabled()) LOG.info("Start registration posting " + url);
		//
		IHttpClient client = HttpClientFactory.createClient();
		try {
			HttpResponse response = client.postRequest(url, params);
			handleResponse("Register", response);
		}
		finally {
			StreamUtil.closeSilently(client);
		}
	}
	
	/** Queries {@code GET /api/updates} on {@code baseUrl}. */
	public static final Set<DownloadFile> getDWUpdates(ModuleInfo currentInfo, URL baseUrl) throws IOException {
		// Delegates with a null licence, so the licence parameter is left out of the query.
		return getDWUpdates(currentInfo, baseUrl, null);
	}

	/**
	 * Queries {@code GET /api/updates}, optionally adding {@value #LICENCE_FIELD}.
	 */
	public static final Set<DownloadFile> getDWUpdates(ModuleInfo currentInfo, URL baseUrl, String licence) throws IOException {
		// The product, version code, OS and architecture are computed here for logging and for
		// parseUpdateResponse; updateQuery computes the same values again for the query string.
		Checker.notNull(currentInfo, "currentInfo");
		Checker.notNull(baseUrl, "baseUrl");

		String product = Checker.notEmpty(currentInfo.getModuleId(), "moduleId");
		int versionCode = toVersionCode(currentInfo.getModuleVersion().toString());
		String os = normalizeUpdateApiOs(currentInfo.getOsFamily().toProto());
		String arch = normalizeUpdateApiArch(currentInfo.getOsArch().toProto());
		// The licence value itself is never logged; only a masked marker is appended when one is
		// present.
		if (LOG.isInfoEnabled()) {
			LOG.info(
					"Update check request: product=" + product + ", versionCode=" + versionCode + ", os=" + os + ", arch=" + arch
							+ (StringUtil.isEmpty(licence) ? "" : ", " + LICENCE_FIELD + "=***"));
		}
		String query = updateQuery(currentInfo, licence);
		// Each prefix is tried in order; a failure on a prefix that is not the last one is logged
		// and the loop moves on. With the single prefix here, every failure is rethrown at once.
		String[] pathPrefixes = { "/api/updates?" };
		for (int i = 0; i < pathPrefixes.length; i++) {
			String path = pathPrefixes[i];
			// Only the protocol, host and port of baseUrl are kept, so any path on baseUrl is
			// replaced by the prefix plus the encoded query.
			URL url = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), path + query);
			if (LOG.isInfoEnabled()) {
				LOG.info("-> Get updates (try " + (i + 1) + "/" + pathPrefixes.length + "): " + url);
			}
			// A fresh client is created for each attempt and closed in the finally block,
			// including when the loop continues to the next prefix.
			IHttpClient client = HttpClientFactory.createClient();
			try {
				if (LOG.isDebugEnabled()) LOG.debug("Trying update endpoint: " + path);
				HttpResponse response;
				try {
					response = client.getRequest(url);
				}
				catch (IOException e) {
					if (i + 1 < pathPrefixes.length) {
						LOG.warn("Update endpoint failed: " + path + " (request: " + e.getMessage() + ")");
						continue;
					}
					throw e;
				}
				int statusCode = response.getStatusCode();
				if (statusCode != HttpURLConnection.HTTP_OK) {
					if (i + 1 < pathPrefixes.length) {
						LOG.warn("Update endpoint failed: " + path + " (" + statusCode + ")");
						continue;
					}
					// The exception message is the user-facing text built by handleErrorResponse,
					// which also logs headers and body.
					throw new IOException(handleErrorResponse(response));
				}
				JsonObject root;
				try {
					// A 200 reply whose body cannot be parsed, or carries "ok" false, is treated
					// like a failed request.
					root = validateResponseBody(response.getBody());
				}
				catch (IOException e) {
					if (i + 1 < pathPrefixes.length) {
						LOG.warn("Update endpoint failed: " + path + " (parse)");
						continue;
					}
					throw e;
				}
				if (LOG.isInfoEnabled()) LOG.info("Update endpoint success: " + path);
				return parseUpdateResponse(root, currentInfo, versionCode, os, arch);
			}
			finally {
				StreamUtil.closeSilently(client);
			}
		}
		// Reached only when every prefix ended by continuing to the next one.
		throw new IOException("Get updates: no path succeeded");
	}

	/**
	 * Builds the same four fields as getDWUpdates logs, adding the licence only when it is
	 * non-empty, and form-URL-encodes them as UTF-8. Example: module version 1.4.2 gives
	 * version=10402. An empty module id fails the Checker call before anything is encoded.
	 */
	public static String updateQuery(ModuleInfo currentInfo, String licence) {
		HttpParamList.Builder b = new HttpParamList.Builder();
		b.param("product", Checker.notEmpty(currentInfo.getModuleId(), "moduleId"));
		b.param("version", Integer.toString(toVersionCode(currentInfo.getModuleVersion().toString())));
		b.param("os", normalizeUpdateApiOs(currentInfo.getOsFamily().toProto()));
		b.param("arch", normalizeUpdateApiArch(currentInfo.getOsArch().toProto()));
		if (!StringUtil.isEmpty(licence)) {
			b.param(LICENCE_FIELD, licence);
		}
		return b.build().formUrlEncode(StandardCharsets.UTF_8);
	}

	/**
	 * Best-effort async JSON POST on a daemon thread; failures are ignored.
	 */
	public static void postJsonAsync(String url, String json) {
		// Returns without starting a thread when the URL is null or empty or the JSON is null.
		if (StringUtil.isEmpty(url) || json == null) {
			return;
		}
		Thread t = new Thread(() -> {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("POST");
				// Both timeouts are 2 seconds, so a slow endpoint holds the helper thread only
				// briefly.
				conn.setConnectTimeout(2000);
				conn.setReadTimeout(2000);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				try (OutputStream os = conn.getOutputStream()) {
					os.write(json.getBytes(StandardCharsets.UTF_8));
				}
				// Reading the response code makes the connection finish the exchange; the code
				// itself is not inspected, so error statuses are ignored like exceptions.
				conn.getResponseCode();
			} catch (Exception e) {
				return;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}, "garmedor-telemetry");
		// A daemon thread does not keep the JVM alive, so a pending telemetry post never delays
		// shutdown and may be dropped at exit.
		t.setDaemon(true);
		t.start();
	}

	/** Packed {@code major×10000+minor×100+micro}, as in {@link #toVersionCode(String)}. */
	public static int osgiVersionToPackedInt(org.osgi.framework.Version v) {
		// Null yields 0. An OSGi version with a qualifier, such as 1.2.3.rc, prints as "1.2.3.rc",
		// and toVersionCode stops after three numbers, giving 10203.
		if (v == null) {
			return 0;
		}
		return toVersionCode(v.toString());
	}

	/**
	 * Fire-and-forget after {@link #getDWUpdates(ModuleInfo, URL, String)}.
	 */
	public static void postUpdateCheckTelemetryAsync(URL base, ModuleInfo current, DownloadFile offerOrNull) {
		// Delegates with a null licence, so no licence field is added to the body.
		postUpdateCheckTelemetryAsync(base, current, offerOrNull, null);
	}

	/**
	 * Fire-and-forget after {@link #getDWUpdates(ModuleInfo, URL, String)} (adds optional {@value #LICENCE_FIELD} to the body).
	 */
	public static void postUpdateCheckTelemetryAsync(URL base, ModuleInfo current, DownloadFile offerOrNull, String licence) {
		// Missing inputs or an unusable URL end the call quietly, which keeps this telemetry from
		// ever affecting the update check.
		if (base == null || current == null) {
			return;
		}
		URL full;
		try {
			// The path is absolute, so it replaces any path on base; only the scheme, host and
			// port of base are kept.
			full = new URL(base, "/api/updates/check");
		}
		catch (MalformedURLException e) {
			return;
		}
		if (LOG.isInfoEnabled()) {
			LOG.info(
					"Update check telemetry: product=" + current.getModuleId() + ", versionCode="
							+ toVersionCode(current.getModuleVersion().toString()) + ", os="
							+ normalizeUpdateApiOs(current.getOsFamily().toProto()) + ", arch="
							+ normalizeUpdateApiArch(current.getOsArch().toProto())
							+ (StringUtil.isEmpty(licence) ? "" : ", " + LICENCE_FIELD + "=***"));
		}
		postJsonAsync(full.toString(), updateCheckTelemetryBody(current, offerOrNull, licence).toString());
	}

	/** {@link JsonObject} body for {@code POST /api/updates/check}. */
	public static JsonObject updateCheckTelemetryBody(ModuleInfo current, DownloadFile offerOrNull, String licence) {
		// "offeredVersion" is always present: the packed offered version when an offer exists,
		// otherwise an explicit JSON null. Example: an offer of 2.0.1 sets updateAvailable true
		// and offeredVersion 20001. Unlike the log line, the body carries the licence in clear
		// text when one is given.
		JsonObject o = new JsonObject();
		o.addProperty("product", current.getModuleId());
		o.addProperty("version", toVersionCode(current.getModuleVersion().toString()));
		o.addProperty("os", normalizeUpdateApiOs(current.getOsFamily().toProto()));
		o.addProperty("arch", normalizeUpdateApiArch(current.getOsArch().toProto()));
		o.addProperty("updateAvailable", offerOrNull != null);
		if (offerOrNull != null) {
			o.addProperty("offeredVersion", toVersionCode(offerOrNull.getFileVersion().toString()));
		}
		else {
			o.add("offeredVersion", JsonNull.INSTANCE);
		}
		if (!StringUtil.isEmpty(licence)) {
			o.addProperty(LICENCE_FIELD, licence);
		}
		return o;
	}

	/**
	 * Fire-and-forget {@code POST /api/updates/download} ({@link #updateBaseUrl()}); product, os, arch,
	 * {@code version} = offered {@link DownloadFile} version. The request runs on a helper thread.
	 */
	public static void postUpdateDownloadStartTelemetryAsync(DownloadFile download) {
		// The host comes from updateBaseUrl and the product, OS and architecture from
		// ModuleInfo.getCurrent, while "version" is the offered download's version, not the
		// running one.
		if (download == null) {
			return;
		}
		URL full;
		try {
			// The absolute path replaces any path in the configured base; a malformed base ends
			// the call without sending.
			full = new URL(new URL(updateBaseUrl()), "/api/updates/download");
		}
		catch (MalformedURLException e) {
			return;
		}
		ModuleInfo m = ModuleInfo.getCurrent();
		String os = normalizeUpdateApiOs(m.getOsFamily().toProto());
		String arch = normalizeUpdateApiArch(m.getOsArch().toProto());
		int versionCode = toVersionCode(download.getFileVersion().toString());
		if (LOG.isInfoEnabled()) {
			LOG.info(
					"Update download telemetry: product=" + m.getModuleId() + ", versionCode=" + versionCode + ", os=" + os + ", arch="
							+ arch);
		}
		JsonObject o = new JsonObject();
		o.addProperty("product", m.getModuleId());
		o.addProperty("version", versionCode);
		o.addProperty("os", os);
		o.addProperty("arch", arch);
		postJsonAsync(full.toString(), o.toString());
	}

	/**
	 * Turns a validated update reply into a result set. "updateAvailable" must be a non-null JSON
	 * boolean: false returns an empty set, and any other type throws. When true, "latestVersion"
	 * and "downloadUrl" must be non-empty strings and "latestVersionCode" a number or numeric
	 * string; "checksum", "forceUpdate" and "releaseNotesUrl" are optional. The request values are
	 * used only for logging. The DownloadFile takes its module id, OS family and architecture from
	 * current, not from the reply.
	 */
	private static Set<DownloadFile> parseUpdateResponse(JsonObject root, ModuleInfo current, int requestVersionCode, String requestOs, String requestArch) throws IOException {
		if (current == null) {
			throw new IOException("No module info for update response");
		}
		if (!root.has("updateAvailable") || root.get("updateAvailable").isJsonNull()) {
			throw new IOException("Update response must include a non-null \"updateAvailable\" field");
		}
		{
			JsonElement ua = root.get("updateAvailable");
			if (ua.isJsonPrimitive() && ua.getAsJsonPrimitive().isBoolean()) {
				if (!ua.getAsBoolean()) {
					if (LOG.isInfoEnabled()) {
						LOG.info("Update check: no update available; request versionCode=" + requestVersionCode + ", os=" + requestOs
								+ ", arch=" + requestArch);
					}
					return new TreeSet<DownloadFile>();
				}
			}
			else {
				throw new IOException("Update response: \"updateAvailable\" must be a boolean");
			}
		}
		//
		String latestVersion = getJsonStringRequired(root, "latestVersion");
		if (StringUtil.isEmpty(latestVersion)) {
			throw new IOException("Update response: \"latestVersion\" is required and non-empty when updateAvailable is true");
		}
		// The code is read only for validation and logging; the DownloadFile version comes from
		// latestVersion.
		int versionCode = readRequiredVersionCode(root, "latestVersionCode");
		String downloadUrlS = getJsonStringRequired(root, "downloadUrl");
		if (StringUtil.isEmpty(downloadUrlS)) {
			throw new IOException("Update response: \"downloadUrl\" is required and non-empty when updateAvailable is true");
		}
		String checksum = getJsonStringOrNull(root, "checksum");
		// A missing, null or empty checksum becomes an empty string, so the DownloadFile always
		// gets a non-null value.
		if (checksum == null) {
			checksum = "";
		}
		// A "forceUpdate" that is missing, null or not a boolean, such as the string "true",
		// leaves the flag false.
		boolean forceUpdate = false;
		if (root.has("forceUpdate") && !root.get("forceUpdate").isJsonNull()
				&& root.get("forceUpdate").isJsonPrimitive()) {
			JsonPrimitive fp = root.get("forceUpdate").getAsJsonPrimitive();
			if (fp.isBoolean()) {
				forceUpdate = fp.getAsBoolean();
			}
		}
		String releaseNotesOrNull = getJsonStringOrNull(root, "releaseNotesUrl");
		if (LOG.isInfoEnabled()) {
			LOG.info(
					"Update check: update available; response version=" + latestVersion + ", versionCode="
							+ versionCode + ", request os=" + requestOs + ", request arch=" + requestArch
							+ ", forceUpdate=" + forceUpdate);
		}
		// The same timestamp fills both date fields of the DownloadFile.
		Date now = new Date();
		Version fileVersion;
		// The minimum OS version is always 0.0.0; the reply cannot set it.
		Version minOs = Version.parseVersion("0.0.0");
		URL downloadUrl;
		URL changesUrl;
		try {
			// Version.parseVersion throws IllegalArgumentException for text that is not an OSGi
			// version, which the second catch turns into an IOException.
			fileVersion = Version.parseVersion(latestVersion.trim());
			downloadUrl = new URL(downloadUrlS);
			if (!StringUtil.isEmpty(releaseNotesOrNull)) {
				changesUrl = new URL(releaseNotesOrNull);
			}
			else {
				// Without a release notes URL in the reply, a fixed home page address is used, so
				// changesUrl is never null.
				changesUrl = new URL("https://www.product.example/");
			}
		}
		catch (MalformedURLException e) {
			throw new IOException("Update response: invalid download or release notes URL: " + e.getMessage(), e);
		}
		catch (IllegalArgumentException e) {
			throw new IOException("Update response: invalid version string: " + latestVersion, e);
		}
		DownloadFile file = new DownloadFile(
				Checker.notEmpty(current.getModuleId(), "moduleId"),
				Checker.notEmpty("GarmeDor", "moduleName"),
				Checker.notNull(fileVersion, "fileVersion"),
				Checker.notNull(current.getOsFamily(), "osFamily"),
				Checker.notNull(current.getOsArch(), "osArch"),
				Checker.notNull(minOs, "minOsVersion"),
				now,
				now,
				Checker.notNull(downloadUrl, "downloadUrl"),
				Checker.notNull(changesUrl, "changesUrl"),
				checksum,
				null,
				forceUpdate
		);
		// The set holds at most this one entry.
		Set<DownloadFile> list = new TreeSet<DownloadFile>();
		list.add(file);
		if (LOG.isInfoEnabled()) {
			LOG.info("Get list with updates: " + list);
		}
		return list;
	}

	/**
	 * The key must exist, be non-null and hold a JSON string; numbers and other types are
	 * rejected. An empty string passes here, so callers check for emptiness themselves.
	 */
	private static String getJsonStringRequired(JsonObject root, String key) throws IOException {
		if (!root.has(key) || root.get(key) == null || root.get(key).isJsonNull()) {
			throw new IOException("Update response: \"" + key + "\" is required when updateAvailable is true");
		}
		JsonElement e = root.get(key);
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			return e.getAsString();
		}
		throw new IOException("Update response: \"" + key + "\" must be a string");
	}

	/**
	 * Accepts a JSON number, or a string holding an integer after trimming, such as " 20513 "
	 * giving 20513. Missing or null keys, non-numeric strings and any other type raise
	 * IOException.
	 */
	private static int readRequiredVersionCode(JsonObject root, String key) throws IOException {
		if (!root.has(key) || root.get(key).isJsonNull()) {
			throw new IOException("Update response: \"" + key + "\" (number) is required when updateAvailable is true");
		}
		JsonElement e = root.get(key);
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
			return e.getAsInt();
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			try {
				return Integer.parseInt(e.getAsString().trim());
			}
			catch (NumberFormatException ex) {
				throw new IOException("Update response: \"" + key + "\" is not a valid number", ex);
			}
		}
		throw new IOException("Update response: \"" + key + "\" must be a number");
	}

	/**
	 * Lenient counterpart of getJsonStringRequired: missing, null and empty-string values give
	 * null, a JSON number gives its text form, such as 42 giving "42", and any other type gives
	 * null instead of failing.
	 */
	private static String getJsonStringOrNull(JsonObject root, String key) {
		if (!root.has(key) || root.get(key) == null || root.get(key).isJsonNull()) {
			return null;
		}
		JsonElement e = root.get(key);
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			String s = e.getAsString();
			return s.isEmpty() ? null : s;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
			return e.getAsString();
		}
		return null;
	}
	
	/**
	 * Download and copy file from <code>downloadFile</code>
	 * to temp directory. Return temp file path.
	 */
	public static final Path downloadDWUpdate (DownloadFile downloadFile, ISyncProgressMonitor pm) 
			throws IOException {
		
		// Parameter checks...
		//
		Checker.notNull(downloadFile, "downloadFile");
		// The target path comes from the DownloadFile itself, and the client writes the response
		// to that path.
		URL srcUrl = downloadFile.getDownloadUrl();
		Path dstFile = downloadFile.constructDownloadPath();
		
		// Get logs...
		//
		if (LOG.isInfoEnabled()) {
			LOG.info("Download file " + dstFile + " from " + srcUrl);
		}
		long downloadStartMs = System.currentTimeMillis();
		
		// Perform request...
		//
		IHttpClient client = HttpClientFactory.createClient();
		// The client is closed in the finally block even when the status check throws; on a
		// non-200 status the method throws instead of returning the path.
		try {
			HttpResponse response = client.getFileRequest(srcUrl, dstFile, pm);
			int statusCode = response.getStatusCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new IOException(handleErrorResponse(response));
			}
		}
		finally {
			StreamUtil.closeSilently(client);
		}
		
		// Log size, duration and throughput.
		//
		if (LOG.isDebugEnabled()) {
			// Size and timing are computed only when debug logging is on. Example: 10 MB in 2000
			// ms gives 10 × 1000 / 2000 = 5.00 MB/s; a zero elapsed time prints "-1" instead of
			// dividing by zero.
			long elapsedMs = System.currentTimeMillis() - downloadStartMs;
			long bytes = Files.size(dstFile);
			double sizeMb = bytes / (1024.0 * 1024.0);
			String mbPerS = elapsedMs > 0
					? String.format(Locale.ROOT, "%.2f", sizeMb * 1000.0 / elapsedMs)
					: "-1";
			LOG.debug(String.format(Locale.ROOT,
					"update_download_complete: %.2f MB in %d ms (~%s MB/s)",
					sizeMb, elapsedMs, mbPerS));
		}
		
		// Return full temp file path...
		//
		return dstFile;
	}
	
	/**
	 * Perform upload to server synchronously.
	 * 
	 * The <code>inList</code> should not be <code>null</code> and not be empty.
	 * It contains <code>File</code> elements. The url must have http or https protocol. 
	 */
	public static final void submitFiles (Set<File> inList, URL url, String message, ISyncProgressMonitor pm) 
			throws IOException {
		
		// Parameter checks...
		//
		Checker.notEmpty(inList, "inList");
		// The set must be non-empty and the URL http or https before any temporary file is
		// created.
		checkUrl(url);
		
		// Construct temp file...
		//
		File tempZipFile = File.createTempFile("DWReport_", ".zip");
		// The temporary archive is removed in the finally block whether zipping or uploading
		// fails; if deletion fails while the file still exists, it is scheduled for deletion at
		// JVM exit.
		try {
			// Prepare zip file...
			//
			prepareZip(inList, message, tempZipFile, pm);
				
			// Perform uploading and handle...
			//
			uploadFile(tempZipFile, url, pm);
		}
		finally {
			// Delete temp file.
			//
			if (!tempZipFile.delete() && tempZipFile.exists()) {
				LOG.warn("Cannot delete " + tempZipFile);
				tempZipFile.deleteOnExit();
			}
		}
	}
	
	/** Prepare zip archive from inout list. */
	private static final void prepareZip (Set<File> inList, String message, File outZipFile, ISyncProgressMonitor pm) 
			throws IOException {
		
		// Check user message and attach file if any.
		//
		File fileMessage = null;
		// Copies the caller's set into a LinkedHashSet, so the message file can be added without
		// changing the caller's set and the iteration order is kept. A non-empty message is
		// written as UTF-8 to its own temporary file, which joins the archive and is deleted again
		// in the finally block.
		try {
			Set<File> tempList = new LinkedHashSet<File>(inList);
			if (message != null && message.length() > 0) {
				// Create temp file.
				//
				fileMessage = File.createTempFile("UserMessage_", ".txt");
				// Make file.
				//
				FileOutputStream fos = new FileOutputStream(fileMessage);
				try {
					Writer writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
					try {
						writer.write(message);
					}
					finally {
						// Closing the writer first flushes its buffered characters into the file
						// stream; the outer finally then closes the same stream again silently.
						StreamUtil.closeSilently(writer);
					}
				}
				finally {
					StreamUtil.closeSilently(fos);
				}
				// Append into list for compress.
				//
				tempList.add(fileMessage);
			}
			//
			if (tempList.isEmpty()) throw new IllegalArgumentException("Empty list");
			
			// Prepare zip file...
			//
			ZipCompressor compressor = new ZipCompressor();
			compressor.setFilter(FILTER);
			compressor.setStrict(false);
			compressor.setMaxLevel(1);
			//
			compressor.compressPaths(tempList, outZipFile, pm);
			//
			if (outZipFile.length() <= 0) throw new IOException(" Cannot create valid archive from inout list");
			if (LOG.isInfoEnabled()) LOG.info("Compress " + tempList.size() + " items to " + outZipFile);
		}
		finally {
			// Delete message.
			//
			if (fileMessage != null && !fileMessage.delete() && fileMessage.exists()) {
				LOG.warn("Cannot delete file " + fileMessage);
				fileMessage.deleteOnExit();
			}
		}
	}
	
	/** Uploading file. */
	private static final void uploadFile (File file, URL url, ISyncProgressMonitor pm) 
			throws NullPointerException, IOException {
		
		// Upload to server...
		//
		IHttpClient client = HttpClientFactory.createClient();
		// Sends the archive with the ZIP content type; a non-200 reply or an "ok": false body
		// becomes an IOException from handleResponse, and the client is closed either way.
		try {
			HttpResponse response = client.uploadFile(file.toPath(), HttpUtil.ZIP_CT, url, pm);
			handleResponse("Upload", response);
		}
		finally {
			StreamUtil.closeSilently(client);
		}
	}
	
	/**
	 * Handle response and throw exception if error.
	 * 
	 * @return JSON object from body if code returns OK or throw exception with appropriate message 
	 */
	private static final JsonObject handleResponse(String strRequest, HttpResponse response) throws IOException {
		
		// The whole body is logged at info level before the status is checked. A 200 reply is
		// validated and returned; any other status throws with the message built by
		// handleErrorResponse.
		String body = response.getBody();
		// Log results.
		//
		if (LOG.isInfoEnabled()) {
			LOG.info(strRequest + " response received: " + response + ", full body:\n" + body);
		}
		
		// Handle response.
		//
		if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {	
			return validateResponseBody(body);
		}
		//
		else {
			throw new IOException(handleErrorResponse(response));
		}
	}
	
	/** Handle error response. */
	private static final String handleErrorResponse(HttpResponse response) {
		
		// Prepare data.
		//
		int status = response.getStatusCode();
		// The user message is chosen in order: the error from validateResponseBody (either the
		// server's "message" for "ok" false or the parse error), then the HTTP status message.
		// Example: status 500 with body {"ok":false,"message":"quota"} gives "Server returns an
		// error: 500 quota".
		String body = response.getBody();
		String msgToUser = null;
		// Try to read server error message.
		//
		try {
			validateResponseBody(body);
		}
		catch (IOException e) {
			msgToUser = e.getMessage();
		}
		if (msgToUser == null) {
			msgToUser = response.getStatusMessage();
		}
		// Create and log message.
		//
		StringBuilder msgToLog = new StringBuilder();
		// replaceFirst removes the prefix validateResponseBody already added, so the final text
		// does not repeat "Server returns an error:".
		msgToUser = "Server returns an error: " + status + (msgToUser != null ? " " + msgToUser.replaceFirst("^Server returns an error: ", "") : "");
		msgToLog.append("Execute Failed msg: ").append(msgToUser);
		msgToLog.append("  Headers:\n");
		msgToLog.append(response.getHeaders());
		msgToLog.append("  Body:\n").append(body);
		LOG.warn(msgToLog.toString());
		
		// Return message to user.
		//
		return msgToUser;
	}

	/**
	 * Returns the parsed object unless it carries an "ok" field that does not read as true. A
	 * missing "ok" counts as success; "ok" false or a non-primitive "ok" throws with the server's
	 * "message", or "Unknown" when that field is missing or not a primitive. Example: {"ok":false}
	 * throws "Server returns an error: Unknown".
	 */
	static final JsonObject validateResponseBody(String body) throws IOException {
		
	    // Read root.
	    //
		JsonObject root = parseResponseBody(body);
		JsonElement node = null;
		
	    // Read status field.
		//	
	    JsonElement okNode = root.get("ok");
	    if (okNode == null) return root;	
	    //
	    boolean isOk = okNode.isJsonPrimitive() && okNode.getAsBoolean();
	    if (isOk) return root;
	    
	    // Extract error message.
	    // OK node is present and false.
	    //
	    node = root.get("message");
	    String message = (node != null && node.isJsonPrimitive()) ? node.getAsString() : "Unknown";
	    // Throw server error message.
	    //
	    throw new IOException("Server returns an error: " + message);
	}
	
	/**
	 * Any runtime failure from Gson, including valid JSON that is not an object such as an array,
	 * becomes an IOException. The log line carries the whole body, while the exception message
	 * gets the body passed through ensureLimit with 256.
	 */
	private static final JsonObject parseResponseBody(String body) throws IOException {
		
		JsonObject root;
		try {
			root = JsonParser.parseString(body).getAsJsonObject();
		}
		catch (RuntimeException e) {
			LOG.warn("Cannot parse server response " + body);
			throw new IOException("Cannot parse server response " + StringUtil.ensureLimit(body, 256), e);
		}
		
		return root;
	}

	/**
	 * Carries what postPlatformFeedbackSubmit returns and postPlatformFeedbackAttachments needs:
	 * the numeric feedback id for the URL path, the upload token, which must not be null, and the
	 * request id, which may be null.
	 */
	public static final class PlatformFeedbackSubmitResult {
		public final long id;
		public final String uploadToken;
		/** Request id of {@code POST /feedback/submit} (for later attachment calls). */
		public final String requestId;

		public PlatformFeedbackSubmitResult(long id, String uploadToken, String requestId) {
			this.id = id;
			this.uploadToken = Checker.notNull(uploadToken, "uploadToken");
			this.requestId = requestId;
		}
	}

	/**
	 * One file to upload: its location on disk, a required non-empty name sent in the multipart
	 * header, and a required content type.
	 */
	public static final class PlatformFeedbackAttachment {
		public final Path path;
		public final String filename;
		public final String contentType;

		public PlatformFeedbackAttachment(Path path, String filename, String contentType) {
			this.path = Checker.notNull(path, "path");
			this.filename = Checker.notEmpty(filename, "filename");
			this.contentType = Checker.notNull(contentType, "contentType");
		}
	}

	/** Returns the trimmed {@code x-request-id} response header, or {@code null} if absent or blank. */
	public static String getRequestId(HttpURLConnection conn) {
		// Returns the trimmed header value, or null when the header is missing or only whitespace.
		Checker.notNull(conn, "conn");
		String id = conn.getHeaderField("x-request-id");
		if (id == null) {
			return null;
		}
		String t = id.trim();
		return t.isEmpty() ? null : t;
	}
	
	/** POST {@code feedback/submit}; {@code body} is a UTF-8 JSON object. */
	public static PlatformFeedbackSubmitResult postPlatformFeedbackSubmit(JsonObject body) throws IOException {
		// Sends the JSON object to the platform base plus "/feedback/submit". The reply must hold
		// a numeric "id" and a primitive "uploadToken"; a number token is read as its text. The
		// request id is taken from the response header or, failing that, the body.
		Checker.notNull(body, "body");
		String url = platformApiBase() + "/feedback/submit";
		PlatformJsonPostResult posted = postPlatformJson(url, body.toString());
		JsonObject root = posted.root;
		if (!root.has("id") || !root.get("id").isJsonPrimitive() || !root.get("id").getAsJsonPrimitive().isNumber()) {
			throw new IOException("Invalid feedback submit response: missing numeric id");
		}
		long id = root.get("id").getAsLong();
		if (!root.has("uploadToken") || !root.get("uploadToken").isJsonPrimitive()) {
			throw new IOException("Invalid feedback submit response: missing uploadToken");
		}
		String token = root.get("uploadToken").getAsString();
		String requestId = posted.requestId;
		if (LOG.isInfoEnabled() && requestId != null) {
			LOG.info("[feedback] requestId=" + requestId);
		}
		return new PlatformFeedbackSubmitResult(id, token, requestId);
	}

	/**
	 * Log file names recognized by LogUtil pass first; other names pass only with one of the
	 * listed extensions, compared after lower-casing with the root locale, so "Crash.PNG" is
	 * allowed and "notes.pdf" is not.
	 */
	public static boolean isAllowedAttachment(String fileName) {
		if (LogUtil.isLogFileName(fileName)) {
			return true;
		}
		String name = fileName.toLowerCase(Locale.ROOT);
		if (!name.endsWith(".txt")
				&& !name.endsWith(".log")
				&& !name.endsWith(".zip")
				&& !name.endsWith(".png")
				&& !name.endsWith(".jpg")
				&& !name.endsWith(".jpeg")
				&& !name.endsWith(".dws")) {
			return false;
		}
		return true;
	}
	
	/** POST {@code feedback/{id}/attachments} multipart/form-data; unsupported file types are skipped. */
	public static void postPlatformFeedbackAttachments(
			PlatformFeedbackSubmitResult submitted,
			List<PlatformFeedbackAttachment> files
	) throws IOException {
		// An empty list returns before any request; so does a list where every file is filtered
		// out.
		Checker.notNull(submitted, "submitted");
		Checker.notNull(files, "files");
		if (files.isEmpty()) {
			return;
		}
		List<PlatformFeedbackAttachment> filtered = new ArrayList<>(files.size());
		for (PlatformFeedbackAttachment f : files) {
			// The check uses the file name of the path on disk, while the warning and the
			// multipart header use the attachment's filename field.
			if (isAllowedAttachment(f.path.getFileName().toString())) {
				filtered.add(f);
			} else {
				LOG.warn("[feedback] unsupported attachment skipped: " + f.filename);
			}
		}
		if (filtered.isEmpty()) {
			LOG.info("[feedback] no supported attachments to upload");
			return;
		}
		if (filtered.size() < files.size()) {
			LOG.warn("[feedback] skipped unsupported attachments: "
					+ (files.size() - filtered.size()));
		}
		String url = platformApiBase() + "/feedback/" + submitted.id + "/attachments";
		postMultipartFeedbackAttachments(url, submitted.uploadToken, submitted.requestId, filtered);
	}

	/**
	 * Pairs the validated reply object, which must be non-null, with the request id found in the
	 * header or body.
	 */
	private static final class PlatformJsonPostResult {
		final JsonObject root;
		final String requestId;

		PlatformJsonPostResult(JsonObject root, String requestId) {
			this.root = Checker.notNull(root, "root");
			this.requestId = requestId;
		}
	}

	/**
	 * Posts UTF-8 JSON with a 15 second connect and 120 second read timeout. Any status outside
	 * 200–299 throws with up to 512 characters of the body; a 2xx body must still pass
	 * validateResponseBody. The connection is disconnected in the finally block on every path.
	 */
	private static PlatformJsonPostResult postPlatformJson(String urlString, String jsonBody) throws IOException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(120000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty(HttpHeaderKey.UserAgent.toString(),
					"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/98.0.4758.102 Safari/537.36");
			try (OutputStream os = conn.getOutputStream()) {
				os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
			}
			int code = conn.getResponseCode();
			String respBody = readHttpBodyBytes(conn, code);
			if (code < 200 || code >= 300) {
				throw new IOException(
						"HTTP " + code + (respBody.isEmpty() ? "" : ": " + StringUtil.ensureLimit(respBody, 512)));
			}
			JsonObject root = validateResponseBody(respBody);
			String requestId = getRequestId(conn);
			// The x-request-id header wins; a non-blank "requestId" in the body is used only when
			// the header is missing, and it is trimmed.
			if (requestId == null
					&& root.has("requestId")
					&& root.get("requestId").isJsonPrimitive()) {
				String v = root.get("requestId").getAsString();
				if (v != null && !v.trim().isEmpty()) {
					requestId = v.trim();
				}
			}
			return new PlatformJsonPostResult(root, requestId);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Codes of 400 and above read the error stream, everything else the normal stream. A null
	 * stream yields an empty string; otherwise all bytes are decoded as UTF-8 and the stream is
	 * closed.
	 */
	private static String readHttpBodyBytes(HttpURLConnection conn, int code) throws IOException {
		InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			return "";
		}
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			StreamUtil.closeSilently(in);
		}
	}

	/**
	 * Logs only when the body is a JSON object with "ok" true and a numeric "count"; anything
	 * else, including unparseable text, is silently ignored.
	 */
	private static void logFeedbackAttachmentCountIfPresent(String respBody) {
		if (StringUtil.isEmpty(respBody)) {
			return;
		}
		try {
			JsonObject o = JsonParser.parseString(respBody).getAsJsonObject();
			if (o.has("ok")
					&& o.get("ok").isJsonPrimitive()
					&& o.get("ok").getAsBoolean()
					&& o.has("count")
					&& o.get("count").isJsonPrimitive()
					&& o.get("count").getAsJsonPrimitive().isNumber()) {
				LOG.info("[feedback] uploaded " + o.get("count").getAsInt() + " attachments");
			}
		} catch (RuntimeException ignored) {
			// Non-JSON success body; avoid breaking upload after 2xx.
		}
	}

	/**
	 * Streams one multipart/form-data request: first an "uploadToken" field, then one "files" part
	 * per attachment, then the closing boundary. The token is also sent as a header, and the
	 * request id only when present. A non-2xx status throws; a 2xx body that fails
	 * validateResponseBody is only logged.
	 */
	private static void postMultipartFeedbackAttachments(
			String urlString,
			String uploadToken,
			String requestId,
			List<PlatformFeedbackAttachment> files
	) throws IOException {
		// The boundary ends in the hex form of System.nanoTime, so it differs between calls
		// without a random generator.
		String boundary = "----DWFeedbackBoundary" + Long.toHexString(System.nanoTime());
		HttpURLConnection conn = null;
		boolean httpFailureLogged = false;
		try {
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(120000);
			conn.setDoOutput(true);
			// Chunked mode lets HttpURLConnection send parts as they are written instead of
			// buffering the whole body to compute a Content-Length; like the headers, it must be
			// set before getOutputStream is called.
			conn.setChunkedStreamingMode(32768);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setRequestProperty(HttpHeaderKey.UserAgent.toString(),
					"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/98.0.4758.102 Safari/537.36");
			conn.setRequestProperty("x-upload-token", uploadToken);
			if (requestId != null && !requestId.isEmpty()) {
				conn.setRequestProperty("x-request-id", requestId);
			}
			try (OutputStream raw = conn.getOutputStream(); BufferedOutputStream out = new BufferedOutputStream(raw)) {
				byte[] crlf = "\r\n".getBytes(StandardCharsets.US_ASCII);
				byte[] dashBoundary = ("--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII);
				byte[] closeBoundary = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
				out.write(dashBoundary);
				out.write("Content-Disposition: form-data; name=\"uploadToken\"\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.write(uploadToken.getBytes(StandardCharsets.UTF_8));
				out.write(crlf);
				for (PlatformFeedbackAttachment f : files) {
					out.write(dashBoundary);
					// The filename is escaped before it goes inside the quoted header value.
					String esc = escapeMultipartFilename(f.filename);
					String head = "Content-Disposition: form-data; name=\"files\"; filename=\"" + esc + "\"\r\n"
							+ "Content-Type: " + f.contentType + "\r\n\r\n";
					out.write(head.getBytes(StandardCharsets.UTF_8));
					// Each file is opened and closed per part; a file read failure aborts the
					// whole upload with an IOException.
					try (InputStream fin = Files.newInputStream(f.path)) {
						StreamUtil.copyStream(fin, out, 65_536, null);
					}
					// The CRLF after each part's content is required before the next boundary
					// line.
					out.write(crlf);
				}
				out.write(closeBoundary);
				out.flush();
			}
			int code = conn.getResponseCode();
			String respBody = readHttpBodyBytes(conn, code);
			LOG.info("[feedback] attachments response status=" + code + ", body=" + respBody);
			if (code < 200 || code >= 300) {
				// Set before throwing, so the catch block below does not log this failure a second
				// time.
				httpFailureLogged = true;
				LOG.warn("[feedback] attachments upload failed: status=" + code
						+ ", body=" + (respBody.isEmpty() ? "(empty)" : StringUtil.ensureLimit(respBody, 4096)));
				throw new IOException(
						"Attachment upload HTTP " + code + (respBody.isEmpty() ? "" : ": " + StringUtil.ensureLimit(respBody, 512)));
			}
			if (!StringUtil.isEmpty(respBody)) {
				try {
					// Any exception here is logged and dropped, so an "ok" false reply after a 2xx
					// status does not fail the upload.
					validateResponseBody(respBody);
				} catch (Exception e) {
					LOG.warn("[feedback] attachment response validation failed (non-fatal): " + respBody, e);
				}
				logFeedbackAttachmentCountIfPresent(respBody);
			}
		} catch (IOException e) {
			if (!httpFailureLogged) {
				LOG.warn("[feedback] attachments upload failed", e);
			}
			throw e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
	 * doubled again. Example: a"b\c becomes a\"b\\c. CR and LF become underscores so the header
	 * line cannot be split. A null or empty name gives "file".
	 */
	private static String escapeMultipartFilename(String name) {
		if (name == null) {
			return "file";
		}
		String s = name.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "_").replace("\n", "_");
		return s.isEmpty() ? "file" : s;
	}

	/** Check URL and throw IllegalArgumentException. */
	private static final void checkUrl(URL url) {
		
		// Check null and protocol.
		//
		Checker.notNull(url, "url");
		// Only http and https are accepted; a null URL is rejected first by Checker.
		String protocol = url.getProtocol();
		if (!protocol.equals("http") && !protocol.equals("https")) {
			throw new IllegalArgumentException("Unsupported protocol " + url);
		}
	}
}
