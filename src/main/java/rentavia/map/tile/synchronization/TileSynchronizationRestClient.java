/*
 * Performs the two HTTPS GET calls of tile synchronization against the configured server. One asks
 * which sync files belong to given subareas and sequence numbers; the other downloads a chunk of
 * named files as a single file into the gis's parent directory. Endpoint paths get the gis
 * substituted for a {gisName} placeholder, and query strings are built either from subarea ids
 * with seqs or from comma-joined file names. Results leave the anonymous response handlers through
 * holders, a DownloadResult or AtomicReferences. A 401 in either call posts an
 * AuthFailedNotification instead of raising an error.
 */
package rentavia.map.tile.synchronization;

import com.ge.dig.sws.grid.core.MobileManager;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.platform.NotificationSender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import rentavia.common.Constants;
import rentavia.common.HttpClient;
import rentavia.common.HttpConnectionBuilder;
import rentavia.common.RentaviaProperties;
import rentavia.common.SecureStorage;
import rentavia.map.tile.model.DownloadResult;
import rentavia.map.tile.model.Subarea;
import rentavia.map.tile.model.SubareasResponse;
import rentavia.map.tile.model.SyncFile;
import rentavia.map.tile.utility.MapTileUtility;
import rentavia.notification.AuthFailedNotification;
import rentavia.util.JsonUtil;
import rentavia.util.StringUtil;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileSynchronizationRestClient {

    private static final String GIS_NAME_PLACEHOLDER = "{gisName}";
    private static final Logger log = LoggerFactory.getLogger(TileSynchronizationRestClient.class);

    /**
     * Eager singleton; the properties, tile utility and notification sender below are fetched
     * once, when it is created.
     */
    private static TileSynchronizationRestClient instance = new TileSynchronizationRestClient();
    private static final SecureStorage secureStorage = SecureStorage.create();

    private RentaviaProperties rentaviaProperties = RentaviaProperties.instance();
    private MapTileUtility mapTileUtility = MapTileUtility.getInstance();
    private NotificationSender notificationSender = MobileManager.instance().getNotificationSender();

    public static TileSynchronizationRestClient getInstance() {
        return instance;
    }

    /**
     * Returns a DownloadResult in every case. The chunk is always set, the URL once the client is
     * built, the status code whenever a response carries one, and the file only after a full copy.
     * Errors are logged, not thrown, so callers judge the outcome from these fields.
     */
    DownloadResult downloadZipFile(String gis, Map<String, SyncFile> syncFilesMap, Consumer<String> saveSyncJob) {
        final DownloadResult downloadResult = new DownloadResult();
        downloadResult.setSyncFileChunk(syncFilesMap);

        // Joins the chunk's names, for example filenames=a.zip,b.zip; an empty map gives just
        // filenames=.
        String fileNamesQueryParameter = buildSyncFileNamesQueryParameter(syncFilesMap.values());

        try {
            log.info("query downloadZipFile {}", fileNamesQueryParameter);

            HttpConnectionBuilder connectionBuilder = HttpConnectionBuilder.create()
                    .setScheme("https")
                    .setHostname(rentaviaProperties.getServerAuthority())
                    .setMethod(RequestMethod.GET)
                    .setPath(putGisPathParameter(gis, rentaviaProperties.getRetrieveSyncFilesServiceEndpoint()))
                    .setUrlTimeoutMs(rentaviaProperties.getUrlTimeoutInMilliseconds())
                    .setQuery(fileNamesQueryParameter);

            try (HttpClient httpClient = new HttpClient(connectionBuilder))
            {
                downloadResult.setUrl(httpClient.getUrl().toString());

                httpClient.doRequest(true, new HttpClient.HTTPResponseHandler()
                {
                    @Override
                    public void onError(HttpClient.HTTPResponse response)
                    {
                        // A response without a status code leaves the result's status unset.
                        if (response.statusCode != null) downloadResult.setStatusCode(response.statusCode);

                        // A 401 is passed on as an AuthFailedNotification, in addition to being
                        // logged.
                        if (response.statusCode != null && response.statusCode == 401) {
                            log.error("Unable to refresh auth token in downloadZipFile - Status code: {}", response.statusCode);
                            notificationSender.postNotification(new AuthFailedNotification());
                        } else {
                            log.error("Received a {} status code from the server for {}", response.statusCode, rentaviaProperties.getRetrieveSyncFilesServiceEndpoint());
                        }
                    }

                    @Override
                    public void onSuccess(HttpClient client)
                    {
                        try
                        {
                            final int statusCode = client.getStatusCode();
                            downloadResult.setStatusCode(statusCode);
                            // A missing header throws NoSuchFieldException, which is logged below,
                            // and nothing is written.
                            final String filename = getFileNameFromContentDisposition(client);
                            final String parentDirectoryPath = mapTileUtility.getParentDirectoryPath(gis);
                            // Rejects a name whose canonical path falls outside the parent
                            // directory, such as ../x, before any file is created.
                            if (!isInsideDirectory(new File(parentDirectoryPath), filename))
                            {
                                throw new IOException(String.format("The file name %s resolves outside of %s", filename, parentDirectoryPath));
                            }
                            final File downloadedFile = mapTileUtility.createDirsAndFile(parentDirectoryPath, filename);
                            try (final InputStream in = client.getInputStream())
                            {
                                // Passing false truncates any existing file of that name rather
                                // than appending to it.
                                try (final OutputStream out = new FileOutputStream(downloadedFile, false))
                                {
                                    IOUtils.copy(in, out, rentaviaProperties.getByteBufferSizeInBytes());
                                    // Set only after the copy returns, so a copy that throws
                                    // leaves the result without a file.
                                    downloadResult.setFile(downloadedFile);
                                    // Every file in the chunk is marked downloaded with this one
                                    // absolute path, which is the path processDownloaded in
                                    // SyncJobManager groups by.
                                    setDownloadProgress(downloadedFile, syncFilesMap.values());
                                    // Runs the caller's save step with the gis after the files are
                                    // marked, while the streams are still open.
                                    saveSyncJob.accept(gis);
                                }
                            }
                        }
                        catch (final NoSuchFieldException e)
                        {
                            log.error(String.format("The %s header was not populated by the server", "Content-Disposition"), e);
                        }
                        catch (final IOException e)
                        {
                            log.error(String.format("An io exception occurred while requesting %s in callback",
                                    rentaviaProperties.getRetrieveSyncFilesServiceEndpoint()), e);
                        }
                    }
                });
            }
        }
        catch (IOException e)
        {
            log.error(String.format("An io exception occurred while requesting %s",
                    rentaviaProperties.getRetrieveSyncFilesServiceEndpoint()), e);
        }

        return downloadResult;
    }

    /**
     * A blank gis is accepted only for a path without the placeholder. replace swaps every
     * occurrence, so /x/{gisName}/files with gis north becomes /x/north/files.
     */
    private String putGisPathParameter(String gis, String path) {
        if (StringUtil.isBlank(gis)) {
            if (path.contains(GIS_NAME_PLACEHOLDER)) {
                throw new IllegalArgumentException("Gis can not be empty");
            }
            return path;
        }
        return path.replace(GIS_NAME_PLACEHOLDER, gis);
    }

    /**
     * Returns empty when there are no subareas, after a 401, or when the body is null. Any other
     * error response is raised as a RuntimeException carrying the TILESYNC_0012 message, and an
     * IOException from the client propagates.
     */
    public Optional<SubareasResponse> retrieveSubareaInfoFromServer(final String gis, List<Subarea> subareas) throws IOException
    {
        // The AtomicReferences are mutable holders the anonymous handler can write to, since it
        // may only capture effectively final locals.
        final AtomicReference<String> errorToThrow = new AtomicReference<>();
        final AtomicReference<SubareasResponse> subareasResponse = new AtomicReference<>();
        final String subareasQueryParameter = buildSubareasQueryParameter(subareas);

        // null means no ids were added, so no request is made.
        if (subareasQueryParameter != null)
        {
            log.info("query retrieveSubareaInfoFromServer {}", subareasQueryParameter);

            HttpConnectionBuilder connectionBuilder = HttpConnectionBuilder.create()
                    .setScheme("https")
                    .setHostname(rentaviaProperties.getServerAuthority())
                    .setMethod(RequestMethod.GET)
                    .setPath(putGisPathParameter(gis, rentaviaProperties.getSubareasWithSyncFilesServiceEndpoint()))
                    .setUrlTimeoutMs(rentaviaProperties.getUrlTimeoutInMilliseconds())
                    .setQuery(subareasQueryParameter);

            try (HttpClient httpClient = new HttpClient(connectionBuilder))
            {
                httpClient.doRequest(true, new HttpClient.HTTPResponseHandler()
                {
                    @Override
                    public void onError(HttpClient.HTTPResponse response)
                    {
                        // A 401 only notifies and leaves errorToThrow empty, so the method returns
                        // an empty Optional instead of throwing.
                        if (response.statusCode != null && response.statusCode == 401) {
                            log.error("Unable to refresh auth token in retrieveSubareaInfoFromServer - Status code: {}", response.statusCode);
                            notificationSender.postNotification(new AuthFailedNotification());
                        } else {
                            errorToThrow.set(Constants.MapSynchronizationService.Error.TILESYNC_0012.toString(response.statusCode, rentaviaProperties.getSubareasWithSyncFilesServiceEndpoint()));
                            log.error(errorToThrow.get());
                        }
                    }

                    @Override
                    public void onSuccess(HttpClient client)
                    {
                        final String responseJson = client.getResponseAsJsonString();
                        // Only a null body is treated as bad; any non-null string goes to the
                        // parser.
                        if (responseJson != null)
                        {
                            subareasResponse.set(JsonUtil.fromJsonWithoutEscapes(responseJson, SubareasResponse.class));
                        }
                        else
                        {
                            log.error("Received a bad response body from {}", rentaviaProperties.getSubareasWithSyncFilesServiceEndpoint());
                        }
                    }
                });
            }

            // Checked after the try-with-resources block, so the client is closed before the error
            // is thrown.
            if (errorToThrow.get() != null && errorToThrow.get().length() > 0)
            {
                throw new RuntimeException(errorToThrow.get());
            }
        }
        else
        {
            log.info("There are no subareas to be synchronized");
        }

        return Optional.ofNullable(subareasResponse.get());
    }

    /**
     * Both sides are canonicalised, which resolves .. and symbolic links, and Path.startsWith
     * compares whole name elements. So base/../other fails, and a sibling such as base2 does not
     * count as inside base.
     */
    private static boolean isInsideDirectory(File baseDirectory, String fileName) throws IOException {
        Path basePath = baseDirectory.getCanonicalFile().toPath();
        Path targetPath = new File(baseDirectory, fileName).getCanonicalFile().toPath();
        return targetPath.startsWith(basePath);
    }

    /**
     * All files get the same path because one response carries the whole chunk as one file.
     */
    private void setDownloadProgress(File progressFile, Collection<SyncFile> filesForDownload) {
        filesForDownload.forEach(progressFile2 -> {
            progressFile2.setDownloaded(true);
            progressFile2.setDownloadedFilePath(progressFile.getAbsolutePath());
        });
    }

    private String getFileNameFromContentDisposition(HttpClient httpClient) throws NoSuchFieldException
    {
        final String contentDispositionHeader = httpClient.getHeaderField("Content-Disposition");
        if (StringUtil.isBlank(contentDispositionHeader))
        {
            throw new NoSuchFieldException();
        }
        // Keeps the quoted filename value, matching case-insensitively: attachment;
        // filename="a%20b.zip" gives a%20b.zip, which decodes to a b.zip. A header without a
        // quoted filename does not match, so the whole header goes to decoding unchanged.
        return decodeFileNameFromURLFormat(contentDispositionHeader.replaceFirst("(?i)^.*filename=\"([^\"]+)\".*$", "$1"));
    }

    /**
     * A blank input gives the empty string. URLDecoder also turns + into a space, and if UTF-8
     * were unsupported the raw name would be returned.
     */
    private String decodeFileNameFromURLFormat(String encodedFilename) {
        String result = "";
        if (!StringUtil.isBlank(encodedFilename)) {
            try {
                result = URLDecoder.decode(encodedFilename, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.error(e.getMessage());
                result = encodedFilename;
            }
        }

        return result;
    }

    private String buildSyncFileNamesQueryParameter(final Collection<SyncFile> filesForDownload)
    {
        StringBuilder qp = new StringBuilder("filenames=");
        qp.append(filesForDownload.stream().map(SyncFile::getFilename).collect(Collectors.joining(",")));
        return qp.toString();
    }

    /**
     * Ids and seqs stay in matching positions, and a missing seq is sent as 0: ids a and b with
     * seqs 3 and null give ids=a,b&seqs=3,0.
     */
    private String buildSubareasQueryParameter(final List<Subarea> subareas)
    {
        final StringJoiner subareaIdsJoiner = new StringJoiner(",");
        final StringJoiner seqsJoiner = new StringJoiner(",");
        for (final Subarea subarea : subareas)
        {
            subareaIdsJoiner.add(subarea.getSubareaId());
            seqsJoiner.add(subarea.getSeq() != null ? subarea.getSeq().toString() : "0");
        }
        // Zero length means no id text was added, as with an empty list, and the caller treats
        // null as nothing to request.
        if (subareaIdsJoiner.length() == 0)
        {
            return null;
        }
        return "ids=" + subareaIdsJoiner.toString() + "&seqs=" + seqsJoiner.toString();
    }
}
