/*
 * Tracks active scan blocks, each with an owner, a reason and a mode, and keeps them in insertion
 * order so the newest block decides current behaviour. A block leaves the registry in one of three
 * ways: explicitly, using the id and generation it was created with; through releaseInactive once
 * its owner is no longer live; or all at once through reset. reset bumps the generation, so
 * handles issued before it can no longer release anything.
 */
package ru.vallera.viki.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class BarcodeEventBlockRegistry<S> {

    enum Mode {

        BLOCK_ALL_SCANS,
        ACCEPT_ONLY_EXPECTED_BARCODE
    }

    /**
     * LinkedHashMap keeps creation order, which current relies on to find the newest block.
     */
    private final Map<Long, Block<S>> blocks = new LinkedHashMap<>();
    private long generation;
    private long nextBlockId;

    Block<S> block(S owner, String reason, Mode mode) {
        // The block records the registry generation at the moment it is created, and release
        // compares against it later.
        Block<S> block = new Block<>(++nextBlockId, generation, owner, reason, mode);
        blocks.put(block.id, block);
        return block;
    }

    Block<S> current() {
        // Walks to the last entry, which is the most recently added block still present; returns
        // null when there are none.
        Block<S> current = null;
        for (Block<S> block : blocks.values()) {
            current = block;
        }
        return current;
    }

    boolean isBlocked() {
        return !blocks.isEmpty();
    }

    Block<S> release(long blockId, long blockGeneration) {
        Block<S> block = blocks.get(blockId);
        // Fails for an unknown or already released id, and for a block created before the latest
        // reset. For example, a block made at generation 0 is followed by a reset that moves the
        // registry to 1, so release(id, 0) returns null.
        if (block == null || block.generation != blockGeneration || generation != blockGeneration) {
            return null;
        }

        blocks.remove(blockId);
        return block;
    }

    List<Block<S>> releaseInactive(Predicate<S> isActive) {
        List<Block<S>> released = new ArrayList<>();
        // Iterates over a copy so entries can be removed from the map during the loop.
        for (Block<S> block : new ArrayList<>(blocks.values())) {
            // Blocks with a null owner are never released here.
            if (block.owner != null && !isActive.test(block.owner)) {
                blocks.remove(block.id);
                released.add(block);
            }
        }
        return released;
    }

    int reset() {
        generation++;
        int removedCount = blocks.size();
        blocks.clear();
        return removedCount;
    }

    static final class Block<S> {

        private final long id;
        private final long generation;
        private final S owner;
        private final String reason;
        private final Mode mode;

        private Block(long id, long generation, S owner, String reason, Mode mode) {
            this.id = id;
            this.generation = generation;
            this.owner = owner;
            this.reason = reason;
            this.mode = mode;
        }

        long getId() {
            return id;
        }

        long getGeneration() {
            return generation;
        }

        String getReason() {
            return reason;
        }

        /**
         * The other mode, BLOCK_ALL_SCANS, makes this return false.
         */
        boolean acceptsExpectedBarcode() {
            return mode == Mode.ACCEPT_ONLY_EXPECTED_BARCODE;
        }
    }
}
