/*
 * Resolves URIs into Apache Commons VFS file objects for remote and archive resources and wraps
 * them as the application's resources. A resolve first rewrites the URI so archive paths get an
 * archive scheme prefix. It then builds per-protocol options (FTP, SFTP, FTPS, Dropbox, Google
 * Drive) and fills in passwords, passphrases and tokens from SecurePrefsUtil. The create, type,
 * wrap and exists methods all go through staticResolveFile, and the last constructed instance is
 * kept in a static field for getInstance.
 */
package com.garmedor.vfs.internal;

import com.garmedor.UriInfo;
import com.garmedor.resources.IResource;
import com.garmedor.resources.ResourceFactory;
import com.garmedor.script.Role;
import com.garmedor.ui.dialogs.IResourceDialog;
import com.garmedor.vfs.internal.ui.dialogs.RemoteResourceSheet;
import com.garmedor.vfs.provider.dropbox.DropboxFileSystemConfigBuilder;
import com.garmedor.vfs.provider.googledrive.GoogleFileSystemConfigBuilder;
import com.norvabex.StringUtil;
import com.norvabex.io.FileUtil;
import com.norvabex.io.IFile;
import com.norvabex.io.VfsService;
import com.norvabex.io.VfsUtil;
import com.norvabex.vfs.util.UriUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.IdentityInfo;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;

public class VfsResourceFactory extends ResourceFactory {
	private static final String  ARCHIVE_SUFFIX = "!/";

	// collects the archive sub-schemes of a chained scheme such as "zip:tar:file://"
	private static String[] extractArchiveSchemes(String uri) {
		int schemeEndIx = uri.indexOf("://");
		List<String> subSchemes = new ArrayList<>();
		if(schemeEndIx != -1) {
			String scheme = uri.substring(0, schemeEndIx);

			int schemeLength = scheme.length();
			int subSchemeBeginIx = 0;
			while(subSchemeBeginIx < schemeLength) {
				int subSchemeEndIx = scheme.indexOf(':', subSchemeBeginIx);
				String subScheme;
				if(subSchemeEndIx == -1){
					subScheme = scheme.substring(subSchemeBeginIx);
					subSchemeBeginIx = schemeLength;
				}
				else {
					subScheme = scheme.substring(subSchemeBeginIx, subSchemeEndIx);
					subSchemeBeginIx = subSchemeEndIx + 1;
				}
				if(VfsUtil.isArchiveExtension(subScheme)) {
					subSchemes.add(subScheme);
				}
			}			
		}
		return subSchemes.toArray(new String[0]);
	}
	
	/**
	 * Set by the constructor; getInstance returns null until an instance exists, and the latest
	 * one afterwards.
	 */
	private static VfsResourceFactory factory;

	public static VfsResourceFactory getInstance() {
		return factory;
	}

	private static String prepareArchiveUri(UriInfo uriInfo, URI uri) {
		String path = uri.getEscapedPath();
		String extension = FileUtil.getExtension(path);
		String strUri = uri.getEscapedURI();

		if(path != null && uriInfo.hasArchiveUri()) {
			boolean prependExtension = true;
			// check if the scheme chain already holds the desired archive schemes
			String[] schemes = extractArchiveSchemes(strUri);
			int schemeCount = schemes.length;
			if(schemeCount != 0) {
				// if the last scheme isn't consumed by an archive suffix and doesn't 
				// match the path's extension, the extension is added to the scheme chain
				int schemeBeginIx = 0;
				final int suffixLength = ARCHIVE_SUFFIX.length();
				// Walks the schemes from innermost to outermost, each search starting after the
				// previously consumed 'scheme!/', so the suffixes must appear in that order.
				for(int schemeIx = schemeCount - 1; schemeIx >= 0; --schemeIx) {
					String scheme = schemes[schemeIx];
					
					int consumptionIx = strUri.indexOf(scheme + ARCHIVE_SUFFIX, schemeBeginIx);
					if(consumptionIx == -1) {
						if(schemeIx != 0) {
							// the scheme chain is left as is; if it is 
							// malformed, resolution fails later
							return strUri;
						}
						// Only the outermost scheme may lack a suffix; it then stands for the
						// path's own archive, so no prefix is added when it already equals the
						// path's extension.
						prependExtension = !scheme.equalsIgnoreCase(extension);
					} else {
						schemeBeginIx = consumptionIx + scheme.length() + suffixLength;	
					}
				}
			}
			if(prependExtension) {
				if(!VfsUtil.isArchiveExtension(extension)) {
					extension = "zip";
				}

				String scheme = UriParser.extractScheme(strUri);
				String delimiter = StringUtil.isEmpty(scheme) ? "://" : ":";
				
				strUri = extension + delimiter + strUri;
				++schemeCount;
			}
			// Chains of two or more schemes get a trailing '!/' so the archive's root is opened
			// rather than the archive file itself.
			if(schemeCount > 1 && !path.endsWith(ARCHIVE_SUFFIX))
				strUri += ARCHIVE_SUFFIX;
		}
		return strUri;
	}
			
	public static FileObject staticResolveFile(UriInfo uriInfo) throws FileSystemException, URIException {
		return staticResolveFile(uriInfo, false);
	}
	
	public static FileObject staticResolveFile(UriInfo uriInfo, boolean rename) throws FileSystemException, URIException {
		String strUri = uriInfo.uri();
		
		StringBuilder name = new StringBuilder(strUri);
		String rootUri = null;
		// Removes one scheme per pass from name and recomputes rootUri from what remains; its last
		// value keys the stored password and SSH passphrase lookups.
		while (UriParser.extractScheme(name.toString(), name) != null)
			rootUri = VfsUtil.getRootName(name);
		   
		strUri = strUri.replace("\\", "/");
		URI uri = new URI(strUri, UriUtil.isEscaped(strUri));  // it handles encoding for now
		// Rename targets skip archive rewriting and are resolved as given, apart from the slash
		// normalization above.
		if(!rename)
			strUri = prepareArchiveUri(uriInfo, uri);
		// Taken from the URI before any archive prefix was added, so the protocol options below
		// follow the original scheme.
		String scheme = uri.getScheme();

		String username = uriInfo.username();
		String email = uriInfo.email();
		if(username.isEmpty()) {
			if("sftp".equals(scheme) || "ftps".equals(scheme))
				throw new URIException(NLS.bind(Msg.VfsResourceFactory_errNoUsername, scheme.toUpperCase()));
		}

		String pwd = uriInfo.password();
		// A password in the URI info wins; otherwise the stored one is used, or empty when none is
		// stored.
		if(!username.isEmpty() && StringUtil.isEmpty(pwd)) {
			String pwdKey = UriUtil.constructUriPasswordPrefKey(rootUri, username);
			pwd = SecurePrefsUtil.get(pwdKey, "");
		}

		FileSystemManager vfsBoss = VFS.getManager();
		FileSystemOptions options = new FileSystemOptions();

		boolean userRoot = uriInfo.isUserDirRoot();
		boolean passive = uriInfo.isPassiveMode();
		if("ftp".equals(scheme)) {
			FtpFileSystemConfigBuilder config = FtpFileSystemConfigBuilder.getInstance();
			config.setPassiveMode(options, passive);
			config.setUserDirIsRoot(options, userRoot);
		} else if("sftp".equals(scheme)) {
			SftpFileSystemConfigBuilder config = SftpFileSystemConfigBuilder.getInstance();
			// the host key must already be known, from the user's known_hosts file
			config.setStrictHostKeyChecking(options, "yes");
			config.setUserDirIsRoot(options, userRoot);
			String passphrase = null;
			String key = uriInfo.sshKey();
			if(!key.isEmpty()) {
				String ppKey = UriUtil.constructSshPassphrasePrefKey(rootUri, username);
				passphrase = SecurePrefsUtil.get(ppKey, "");
				// An empty stored passphrase passes null, so the key file is used without a
				// passphrase.
				byte[] pp = !passphrase.isEmpty() ? passphrase.getBytes(StandardCharsets.UTF_8) : null;
				
				IdentityInfo identityInfo = new IdentityInfo(new File(key), pp);
				config.setIdentityProvider(options, identityInfo);
			}
		} else if("ftps".equals(scheme)) {
			FtpsFileSystemConfigBuilder config = FtpsFileSystemConfigBuilder.getInstance();
			config.setPassiveMode(options, passive);
			boolean explicit = uriInfo.isExplicitMode();
			config.setFtpsType(options, explicit ? "explicit" : "implicit");
			config.setUserDirIsRoot(options, userRoot);
		} else if (VfsService.DROPBOX.scheme().equals(scheme) || !email.isEmpty() && strUri.contains(VfsService.DROPBOX.fullScheme())) {
			DropboxFileSystemConfigBuilder config = DropboxFileSystemConfigBuilder.getInstance();
			String prefKey = VfsService.DROPBOX.fullScheme() + email;
			String token = SecurePrefsUtil.get(prefKey, "");
			config.setAccessToken(options, token);
		} else if (VfsService.GOOGLE.scheme().equals(scheme) || !email.isEmpty() && strUri.contains(VfsService.GOOGLE.fullScheme())) {
			GoogleFileSystemConfigBuilder config = GoogleFileSystemConfigBuilder.getInstance();
			config.setClientId(options, "GOOGLE_CLIENT_ID_PLACEHOLDER");
			config.setClientSecret(options, "GOOGLE_CLIENT_SECRET_PLACEHOLDER");
			config.setAppName(options, "GarmeDor");
			String prefKey = VfsService.GOOGLE.fullScheme() + email;
			String token = SecurePrefsUtil.get(prefKey, "");
			config.setRefreshToken(options, token);
		}		

		// pre-populate password authenticator
		if (!StringUtil.isEmpty(username)) {
			// the default builder carries the credentials resolved above
			StaticUserAuthenticator sua = new StaticUserAuthenticator(uri.getHost(), username, StringUtil.makeSafe(pwd)); 
			DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(options, sua);
		}
		
		return vfsBoss.resolveFile(strUri, options);
	}
	
	public VfsResourceFactory() {
		factory = this;
	}
	
	@Override
	public IResource createResource(UriInfo uriInfo, boolean createNew, boolean followLinks) throws IOException {
		FileObject vfsFile = staticResolveFile(uriInfo);
		// Whether a file or a folder is created comes from the URI info, not from the remote side.
		if(createNew && !vfsFile.exists()) {
			if(uriInfo.fileType().isFile())
				vfsFile.createFile();
			else
				vfsFile.createFolder();				
		}
		
		FileType vfsType = vfsFile.getType();

		// FILE_OR_FOLDER is wrapped as a file here; a non-existent (imaginary) file falls through
		// to the IOException.
		if(vfsType == FileType.FILE || vfsType == FileType.FILE_OR_FOLDER) {
			return new VfsFileResource(vfsFile, uriInfo.contentType(), followLinks);
		} else if(vfsType == FileType.FOLDER) {
			return new VfsFolderResource(vfsFile, followLinks, false);
		}
		
		throw new IOException(Msg.VfsResourceFactory_errNoResource);
	}

	@Override
	public IResourceDialog createResourceWindow(Role role, boolean fileDialog, boolean saveAs, String roleName, IPreferenceStore prefs, UriInfo mruUriInfo) {
		return new RemoteResourceSheet(role, fileDialog, saveAs, roleName, prefs, mruUriInfo);
	}

	@Override
	public com.norvabex.io.FileType getResourceType(UriInfo uriInfo) throws IOException {
		String strUri = uriInfo.uri();
		URI uri = new URI(strUri, UriUtil.isEscaped(strUri));  // it handles encoding for now
		
		com.norvabex.io.FileType fType = com.norvabex.io.FileType.UNKNOWN;
		// archives are browsed as folders
		if(VfsUtil.hasArchiveExtension(uri.getPath())) {
			fType = com.norvabex.io.FileType.FOLDER;
		} else {
			FileObject vfsFile = staticResolveFile(uriInfo);
			FileType vfsType = vfsFile.getType();
			if (vfsType == FileType.FILE || vfsType == FileType.FILE_OR_FOLDER) {
				// hasChildren is a property of the type, so FILE gives FILE and FILE_OR_FOLDER
				// gives FOLDER; other types keep UNKNOWN.
				fType = vfsType.hasChildren() ? com.norvabex.io.FileType.FOLDER : com.norvabex.io.FileType.FILE;
			} else if (vfsType == FileType.FOLDER) {
				fType = com.norvabex.io.FileType.FOLDER;
			}
		}
			
		return fType;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public IFile resolveFile(UriInfo uriInfo) {
		FileObject file;
		try {
			file = staticResolveFile(uriInfo);			
			// Failures print a stack trace and return null, so callers must check the result.
			return new VfsFile(file, null);
		} catch (IOException ex) {
			ex.printStackTrace();			
			return null;
		}
	}
	
	public boolean resourceExists(UriInfo uriInfo) {
		try {
			// Unknown types and any resolve or parse failure both count as not existing.
			return getResourceType(uriInfo) != com.norvabex.io.FileType.UNKNOWN;
		} catch (IOException e) {
			return false;
		}
	}
}
