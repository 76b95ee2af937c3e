/*
 * Tests the built-in Files provider on real files in a temporary directory: it opens a file
 * through the resource built from its path, lists nothing, marks nothing protected, has no product
 * id, and treats directories and missing paths as absent.
 */
package com.renlerex.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesProviderTest {

    private final ResourceProvider files = ResourceProvider.getResourceProvider(ResourceProvider.FILES_PROVIDER_NAME);

    private static Resource file(Path path) {
        // Location and URI both come from the same path; the name is the last segment and the type
        // is "unknown", as in GamePackage.
        return new Resource(path.getFileName().toString(), path.toString(), "unknown", path.toUri(), ResourceProvider.FILES_PROVIDER_NAME);
    }

    @Test
    void opensAFileByItsPathAndListsProtectsAndIdentifiesNothing(@TempDir Path dir) throws IOException {
        Resource note = file(Files.writeString(dir.resolve("note.txt"), "a note"));
        assertTrue(files.exists(note));
        try (InputStream in = files.getInputStream(note)) {
            assertEquals("a note", new String(in.readAllBytes()));
        }
        assertTrue(files.getResources().isEmpty());
        assertFalse(files.isProtected(note));
        assertNull(files.getProductId());
    }

    @Test
    void directoriesAndMissingPathsCountAsAbsent(@TempDir Path dir) {
        // The temp directory exists on disk, but because it is a directory exists still gives
        // false.
        assertFalse(files.exists(file(dir)));
        assertFalse(files.exists(file(dir.resolve("missing.txt"))));
    }
}
