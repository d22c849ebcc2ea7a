/*
 * Collects files as they appear or change, waits for each one to pass a validation predicate, and
 * hands the batch of valid paths to a consumer once none are left pending. fileCreated and
 * fileModified register one PendingFile per path and run its wait-and-validate loop on
 * CoreExecutor. That loop calls back into onValid or onNotValid. onValid moves the path into
 * readySet, and when the pending map empties it passes a copy of the set to onReady
 * asynchronously. onNotValid deletes the file from disk and drops it from the map. The map and set
 * are shared between event threads and executor threads, so every method that touches them is
 * synchronized.
 */
package ru.vallera.start.filetracker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.start.filetracker.managers.ExcelExchangeFileManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

public class CorrectFilesPending {
	private static final Logger log = LoggerFactory.getLogger(ExcelExchangeFileManager.class);
	private final Map<Path, PendingFile> pendingCollection = new HashMap<>();
	private final Set<Path> readySet = new HashSet<>();
	private final Predicate<Path> validator;
	private final Consumer<Set<Path>> onReady;

	public static CorrectFilesPending of(Predicate<Path> validator, Consumer<Set<Path>> onReady) {
		return new CorrectFilesPending(validator, onReady);
	}

	private CorrectFilesPending(Predicate<Path> validator, Consumer<Set<Path>> onReady) {
		this.validator = validator;
		this.onReady = onReady;
	}

	public synchronized void fileCreated(Path path) {
		// The callbacks run later on the executor thread and re-enter this object's monitor
		// through the synchronized onValid/onNotValid.
		PendingFile pendingFile = new PendingFile(path, validator, this::onValid, this::onNotValid);
		log.trace("File {} created", pendingFile);
		pendingCollection.put(path, pendingFile);
		// PendingFile.start blocks for at least a second, so it runs asynchronously and this
		// method holds the lock only briefly.
		CoreExecutor.runAsync(() -> start(pendingFile), getClass());
	}

	public synchronized void fileModified(Path path) {
		PendingFile existsFile = pendingCollection.get(path);
		if (existsFile == null) {
			// A modify event for a path not in the map is treated as a new file, for example when
			// it arrives before the create event or after validation has already removed the path.
			fileCreated(path);
		} else {
			log.trace("File {} modified", existsFile);
			// Resets the failure count and restarts the one-second timer, so the wait in progress
			// is extended.
			existsFile.modified();
		}
	}

	private synchronized void onValid(Path validFile) {
		// Example: A and B are created and A validates first, so readySet is {A} and the map still
		// holds B; when B validates, the map empties and onReady receives {A, B}.
		readySet.add(pendingCollection.remove(validFile).path);

		if (pendingCollection.isEmpty()) {
			log.trace("File collection [{}] is ready. Send to listeners", readySet.size());
			// The consumer gets a copy, so clearing readySet and later additions do not change the
			// set it is working on.
			Set<Path> correctFiles = new HashSet<>(readySet);
			readySet.clear();
			CoreExecutor.runAsync(() -> onReady.accept(correctFiles), getClass());
		}
	}

	private synchronized void onNotValid(Path notValidFile) {
		// The invalid file is deleted from disk before it leaves the map; deleting it does not
		// trigger onReady.
		removeFailed(notValidFile);
		pendingCollection.remove(notValidFile);
	}

	private void start(PendingFile pendingFile) {
		pendingFile.start(Duration.ofSeconds(1));
	}

	private void removeFailed(Path notValidFile) {
		try {
			Files.delete(notValidFile);
			log.trace("File {} removed successful", notValidFile.getFileName());
		} catch (IOException e) {
			log.error("Can't remove file {}", notValidFile.getFileName(), e);
		}
	}

	/**
	 * Runs one file's cycle: wait, validate, and retry after a longer wait until the file passes
	 * or fails too often.
	 */
	private static class PendingFile {
		private static final int MAX_FAILURE = 3;
		/**
		 * The timer is shared with modified(), so a modify event during a wait pushes the wait's
		 * end back.
		 */
		private final Timer timer = Timer.of(Duration.ofSeconds(1));
		private final Path path;
		private final Predicate<Path> validator;
		private final Consumer<Path> onValid;
		private final Consumer<Path> onNotValid;
		private int failureValidationsCount;

		private PendingFile(Path path, Predicate<Path> validator, Consumer<Path> onValid, Consumer<Path> onNotValid) {
			this.path = path;
			this.validator = validator;
			this.onValid = onValid;
			this.onNotValid = onNotValid;
		}

		/**
		 * Recursive retry. The first check comes after the given one-second wait, and each later
		 * check after a 15-second wait. Failures count 1, 2, 3, and the third failure equals
		 * MAX_FAILURE and reports the file as invalid after roughly 31 seconds, unless modified()
		 * resets the count in between.
		 */
		public void start(Duration duration) {
			wait(duration);

			if (validate()) {
				log.trace("File {} is valid. Continue processing", this);
				onValid.accept(path);
			} else {
				if (failureValidationsCount == MAX_FAILURE) {
					log.error("File {} is not valid. Finish waiting", this);
					onNotValid.accept(path);
				} else {
					log.error("File {} is not valid. Will wait", this);
					start(Duration.ofSeconds(15));
				}
			}
		}

		/**
		 * Polls every 10 ms instead of sleeping once, so a timer restart from modified() on
		 * another thread lengthens the wait.
		 */
		private void wait(Duration d) {
			timer.restart(d);
			while (!timer.isExpired()) {
				ThreadUtils.sleep(10);
			}
		}

		private boolean validate() {
			boolean valid = validator.test(path);
			if (valid) {
				return true;
			} else {
				failureValidationsCount++;
				return false;
			}
		}

		private void modified() {
			failureValidationsCount = 0;
			timer.restart(Duration.ofSeconds(1));
		}

		@Override
		public String toString() {
			return path.getFileName().toString();
		}
	}
}
