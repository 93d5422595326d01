/*
 * Keeps one named, prioritized queue of REST requests that survives restarts by storing each entry
 * as a JSON file. The file is named by its sequence number in a per-channel folder. The
 * constructor reloads existing files in sequence order. `add` writes a file before appending in
 * memory, while `pop`, `failRequest` and `extractBlockingRequests` remove entries and delete their
 * files. A `stopped` flag, governed by the fail strategy, tells the channel handler whether the
 * queue may be drained.
 */
package rentavia.restqueue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import rentavia.common.UserInfo;
import rentavia.restqueue.model.ChannelEntry;
import rentavia.restqueue.model.ChannelState;
import rentavia.restqueue.model.ChannelStateEntry;
import rentavia.restqueue.model.RestQueueRequest;
import rentavia.restqueue.model.RestQueueResponse;
import rentavia.restqueue.model.RestQueueServiceException;
import rentavia.restqueue.model.RestQueueStorageException;
import rentavia.util.FileUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestQueueChannel {

	private static final String restQueueRootFolderName = "rest-queue";
	private static final Logger log = LoggerFactory.getLogger(RestQueueChannel.class);
	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * When true, the folder sits directly under the root; otherwise it goes under the current user
	 * id's subfolder.
	 */
	private final boolean general;
	private final String name;
	private final int priority;  //higher number is higher priority
	/**
	 * Resolved lazily and resolved again whenever the folder no longer exists on disk.
	 */
	private File channelFolder;
	private OnFailStrategy onFailStrategy = OnFailStrategy.Stop;
	private boolean stopped = false;
	/**
	 * Only stored and returned here.
	 */
	private int maxAttempts = 1;
	private boolean logFailures = true;
	private boolean notifyClient = true;

	/**
	 * Set from outside without synchronization and read by `failRequest`, which passes it to the
	 * failure log.
	 */
	private RestQueueResponse lastResponseReceived;
	/**
	 * Highest sequence assigned or loaded from disk. It starts at 0, so the first entry of a fresh
	 * channel gets 1.
	 */
	private int lastSequence = 0;
	/**
	 * Head is index 0, ordered by sequence, mirroring the entry files on disk.
	 */
	private List<ChannelEntry> entries = new LinkedList<>();

	RestQueueChannel(String channelName, int priority) throws RestQueueServiceException {
		this(channelName, priority, false);
	}

	RestQueueChannel(String channelName, int priority, boolean general) throws RestQueueServiceException {
		this.general = general;
		this.name = channelName;
		this.priority = priority;
		// Loads entries persisted by earlier runs, so constructing a channel can fail with a
		// storage exception.
		readState();
	}

	public String getName() { return name; }

	public int getPriority() { return priority; }

	public synchronized OnFailStrategy getOnFailStrategy() { return onFailStrategy; }

	/**
	 * `Fail` clears `stopped` and `Suspend` sets it. `Stop` leaves the flag as it was, so a
	 * channel switched back to `Stop` from `Suspend` stays stopped until `setStopped(false)`.
	 */
	public synchronized void setOnFailStrategy(OnFailStrategy onFailStrategy) {
		this.onFailStrategy = onFailStrategy;
		switch (this.onFailStrategy) {
			case Fail:
				this.stopped = false;
				break;

			case Suspend:
				this.stopped = true;
				break;
		}
	}

	public synchronized boolean isStopped() {
		return stopped;
	}

	/**
	 * Has an effect only under the `Stop` strategy; under `Fail` or `Suspend` the flag is
	 * controlled solely by `setOnFailStrategy`.
	 */
	public synchronized void setStopped(boolean stopped) {
		if (this.onFailStrategy == OnFailStrategy.Stop) {
			this.stopped = stopped;
		}
	}

	public int getMaxAttempts() { return maxAttempts; }

	public void setMaxAttempts(int maxAttempts) { this.maxAttempts = maxAttempts; }

	public boolean isLogFailures() { return logFailures; }

	public void setLogFailures(boolean logFailures) { this.logFailures = logFailures; }

	public boolean isNotifyClient() { return notifyClient; }

	public void setNotifyClient(boolean notifyClient) { this.notifyClient = notifyClient; }

	synchronized int getLastSequence() {
        return lastSequence;
    }

	public synchronized boolean isEmpty() {
        return entries.isEmpty();
    }

	private RestQueueResponse getLastResponseReceived() {
		return this.lastResponseReceived;
	}

	void setLastResponseReceived(RestQueueResponse lastResponseReceived) {
		this.lastResponseReceived = lastResponseReceived;
	}

    /**
     * Removes every blocking entry wherever it sits in the queue, keeps the rest in place, and
     * returns the removed requests in queue order. The iterator's `remove` is required to delete
     * while looping.
     */
    synchronized List<RestQueueRequest> extractBlockingRequests() {
        List<RestQueueRequest> result = new ArrayList<>();
        Iterator<ChannelEntry> entryIterator = entries.iterator();
        while (entryIterator.hasNext()) {
            ChannelEntry entry = entryIterator.next();
            RestQueueRequest requestData = entry.getRequestData();
            if (requestData.isBlocking()) {
                result.add(requestData);
                entryIterator.remove();
                // The entry is already gone from memory, so if the file cannot be deleted, the
                // `RuntimeException` leaves memory and disk out of step.
                deleteEntryFile(entry);
            }
        }
        return result;
    }

    /**
     * Returns a new list, so callers can iterate without holding the channel lock.
     */
    synchronized List<RestQueueRequest> getRequests() {
        List<RestQueueRequest> result = new ArrayList<>();
        for (ChannelEntry entry : entries) {
            result.add(entry.getRequestData());
        }
        return result;
    }

	synchronized RestQueueRequest peek() {
        return this.isEmpty() ? null : this.entries.get(0).getRequestData();
	}

	synchronized RestQueueRequest pop() {
        if (this.isEmpty()) {
            return null;
        } else {
            // Removed from memory first, then its file is deleted. A failed delete throws after
            // the entry has already left the queue.
            ChannelEntry entry = this.entries.remove(0);
            deleteEntryFile(entry);
            return entry.getRequestData();
        }
	}

	/**
	 * The sequence is bumped before writing, and the entry joins the queue only after its file
	 * exists. A failed write therefore leaves a gap in numbering but no phantom entry. For
	 * example, with `lastSequence` 4 the request is written to `0000000005.json`. Any failure is
	 * wrapped in `RestQueueStorageException`.
	 */
	synchronized void add(RestQueueRequest request) throws RestQueueStorageException {
        try {
            String requestJson = mapper.writeValueAsString(request);
            // The data size is the UTF-8 byte length of the JSON, which matches the file length
            // that `readEntry` reports after a restart.
            ChannelEntry entry = new ChannelEntry(++lastSequence, requestJson.getBytes(StandardCharsets.UTF_8).length, request);
            writeEntryFile(requestJson, entry);
            entries.add(entry);
        } catch (Exception e) {
            throw new RestQueueStorageException(e);
        }
	}

	/**
	 * Acts only when the given id matches the request at the head of the queue, so a stale failure
	 * report for a request that has already left does nothing. When enabled, it logs the failure
	 * with the last response, then pops the head.
	 */
	synchronized void failRequest(String requestId) {
        RestQueueRequest request = this.peek();
        if (request != null && request.getRequestId().equals(requestId)) {
            RestQueueResponse response = this.getLastResponseReceived();
            if (this.isLogFailures()) {
                LoggingHelper.logRequestFailure(request, response);
            }
            this.pop();
        }
	}

	/**
	 * Fills the caller's object and returns it. Each entry's `order` is its queue position, with 0
	 * at the head, and the total size is the sum of entry sizes; for example, entries of 120 and
	 * 80 bytes give `dataSize` 200.
	 */
	public synchronized ChannelState fillState(ChannelState state) {
        List<ChannelStateEntry> stateEntries = new ArrayList<>();
        int dataSize = 0;
        for (int i = 0; i < entries.size(); i++) {
            ChannelEntry entry = entries.get(i);
            RestQueueRequest requestData = entry.getRequestData();
            ChannelStateEntry stateEntry = new ChannelStateEntry();
            stateEntry.setRequestId(requestData.getRequestId());
            stateEntry.setRequestSituation(requestData.getRequestSituation());
            stateEntry.setBlocking(requestData.isBlocking());
            stateEntry.setOrder(i);
            stateEntry.setDataSize(entry.getDataSize());
            stateEntries.add(stateEntry);
            dataSize += stateEntry.getDataSize();
        }
        state.setDataSize(dataSize);
        state.setName(this.name);
        state.setRequests(stateEntries);
        return state;
	}

	static File getCurrentRootFolder() {
		return FileUtil.getInternalFilesDir();
	}

	/**
	 * The path is `<root>/rest-queue/<name>` for general channels and
	 * `<root>/<userId>/rest-queue/<name>` otherwise. A missing folder is created, and if creation
	 * fails an exception is thrown instead of returning the folder.
	 */
	private File getChannelFolder() {
        if (channelFolder == null || !channelFolder.exists()) {
            try {
                synchronized (this) {
                    Path containingFolderPath = getCurrentRootFolder().toPath();
                    if (!general) {
                        containingFolderPath = containingFolderPath.resolve(UserInfo.getUserId());
                    }
                    Path channelFolderPath = containingFolderPath.resolve(restQueueRootFolderName).resolve(name);
                    channelFolder = channelFolderPath.toFile();
                    // create folder if it does not exist
                    if (!channelFolder.exists()) {
                        if (!channelFolder.mkdirs()) {
                            throw new RestQueueStorageException(null);
                        }
                    }
                }
            } catch (RestQueueServiceException e) {
                throw new RuntimeException("Error while creating the channel folder", e);
            }
        }
        return channelFolder;
	}

	/**
	 * Every file in the folder is parsed as an entry and sorted by numeric sequence.
	 * `lastSequence` is set to the largest one, so new entries continue after it: files 3 and 7
	 * give `lastSequence` 7, and the next `add` uses 8. A null listing leaves the queue empty.
	 */
	private synchronized void readState() throws RestQueueStorageException {
		try {
			File[] entryFiles = getChannelFolder().listFiles();
			if (entryFiles == null) {
				return;
			}
            List<ChannelEntry> entriesList = new ArrayList<>();
            for (File file : entryFiles) {
                entriesList.add(readEntry(file));
            }
            Collections.sort(entriesList, new Comparator<ChannelEntry>() {
                @Override
                public int compare(ChannelEntry o1, ChannelEntry o2) {
                    return Integer.compare(o1.getSequence(), o2.getSequence());
                }
            });
            if (!entriesList.isEmpty()) {
                lastSequence = entriesList.get(entriesList.size() - 1).getSequence();
            }
            entries.addAll(entriesList);
		} catch (IOException e) {
			throw new RestQueueStorageException(e);
		}
	}

	/**
	 * Expects the file to exist and throws `RuntimeException` when the delete fails.
	 */
	private void deleteEntryFile(ChannelEntry entry) {
        File entryFile = new File(this.getChannelFolder(), entryFileName(entry));
        if (!entryFile.delete()) {
            throw new RuntimeException("Entry file cannot be deleted, possible logical mistake");
        }
    }

	private ChannelEntry readEntry(File entryFile) throws IOException {
        int sequence = sequenceFromEntryFileName(entryFile.getName());
        RestQueueRequest request = mapper.readValue(entryFile, RestQueueRequest.class);
        // The size comes from the file's byte length, truncated to `int`.
        return new ChannelEntry(sequence, (int)entryFile.length(), request);
    }

    private void writeEntryFile(String requestJson, ChannelEntry entry) throws IOException {
        File entryFile = new File(this.getChannelFolder(), entryFileName(entry));
        // `Files.newBufferedWriter` uses UTF-8 and truncates any existing file of the same name.
        try (Writer writer = Files.newBufferedWriter(entryFile.toPath())) {
            writer.write(requestJson);
        }
    }

    private String entryFileName(ChannelEntry entry) {
        // Zero-padded to ten digits so the names sort the same as the numbers; sequence 42 becomes
        // `0000000042.json`.
        return new Formatter().format("%010d", entry.getSequence()).toString() + ".json";
    }

    private int sequenceFromEntryFileName(String fileName) {
        // Strips the five-character `.json` suffix and parses the remaining digits in base 10, so
        // `0000000042.json` gives 42. A name that is not numeric throws `NumberFormatException`.
        return Integer.valueOf(fileName.substring(0, fileName.length()-5), 10);
    }
}
