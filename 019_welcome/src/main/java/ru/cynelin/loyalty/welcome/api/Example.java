/*
 * Immutable pair of an object to serialize and the file to write it to, produced by the suppliers
 * given to ApiGenerator.generate.
 */
package ru.cynelin.loyalty.welcome.api;

import java.nio.file.Path;

public class Example {

    private final Object object;
    private final Path filePath;

    public Example(Object object, Path filePath) {
        this.object = object;
        this.filePath = filePath;
    }

    public Object getObject() {
        return object;
    }

    public Path getFilePath() {
        return filePath;
    }
}
