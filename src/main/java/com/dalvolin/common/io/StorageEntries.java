/*
 * Factory for StorageEntry. fromFile wraps a real File, and fromPath gives a path-only placeholder
 * that never exists and fails every read or write. FileEntry delegates to java.io.File, creates
 * its own directories when asked for a child, and lists children by walking an array.
 */
package com.dalvolin.common.io;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * 制造 StorageEntry 实例的工厂
 */
public class StorageEntries {

    @NonNull
    public static StorageEntry fromFile(@NonNull File file) {
        return new FileEntry(file);
    }

    @NonNull
    public static StorageEntry fromPath(String path) {
        return new PathEntry(path);
    }

    /**
     * Keeps only the path string and never touches the file system; children are built by joining
     * with "/", so "a" then child "b" gives "a/b".
     */
    private static class PathEntry implements StorageEntry {

        private final String path;

        private PathEntry(String path) {
            this.path = path;
        }

        @Override
        public boolean isFile() {
            return false;
        }

        @Override
        public boolean exists() {
            return false;
        }

        @Override
        public boolean delete() {
            return false;
        }

        @Override
        public String getName() {
            return path;
        }

        @NonNull
        @Override
        public StorageEntry child(String fileName) {
            return new PathEntry(String.format("%s/%s", path, fileName));
        }

        @Nullable
        @Override
        public byte[] readAllBytes() throws IOException {
            // Every read and stream method throws FileNotFoundException, so callers can handle a
            // PathEntry like a missing file.
            throw new FileNotFoundException();
        }

        @NonNull
        @Override
        public OutputStream openOutput() throws IOException {
            throw new FileNotFoundException();
        }

        @NonNull
        @Override
        public InputStream openInput() throws IOException {
            throw new FileNotFoundException();
        }

        @NonNull
        @Override
        public OutputStream openAppend() throws IOException {
            throw new FileNotFoundException();
        }

        @Override
        public String getAbsolutePath() {
            return path;
        }

        @Nullable
        @Override
        public Iterable<StorageEntry> listChildren() {
            // Null here matches what FileEntry returns when its path is not a listable directory.
            return null;
        }
    }

    private static class FileEntry implements StorageEntry {

        @NonNull
        private final File file;

        FileEntry(@NonNull File file) {
            this.file = file;
        }

        @Override
        public boolean isFile() {
            return file.isFile();
        }

        @Override
        public boolean exists() {
            return file.exists();
        }

        @Override
        public boolean delete() {
            return file.delete();
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @NonNull
        @Override
        public StorageEntry child(String fileName) {
            // Creates this entry's directories on the first child lookup, so a later write to the
            // child has a parent. The result of mkdirs is not checked, so a failure shows up only
            // when the child is opened.
            if (!file.exists() || !file.isDirectory()) {
                //noinspection ResultOfMethodCallIgnored
                file.mkdirs();
            }
            return new FileEntry(new File(file, fileName));
        }

        /**
         * 一次读取所有内容
         *
         * @throws FileNotFoundException 文件不存在时触发此异常
         */
        @Nullable
        @Override
        public byte[] readAllBytes() throws IOException {
            // A maxLength of zero turns off the length limit in readBytes.
            return readBytes(0);
        }

        /**
         * @param maxLength 允许文件的最大长度
         * @return 读取到的内容。文件超过最大长度或未能读满时，返回null
         * @throws FileNotFoundException 文件不存在时触发此异常
         */
        @Nullable
        public byte[] readBytes(int maxLength) throws IOException {
            int fileLength = (int) this.file.length();
            // For example, maxLength 1024 and a 2000-byte file return null without opening the
            // file; maxLength 0 or less skips this check.
            if (maxLength > 0 && fileLength > maxLength) {
                return null;
            }
            InputStream input = new FileInputStream(this.file);
            try {
                byte[] buffer = new byte[fileLength];
                // A single read must fill the whole array, otherwise null is returned. An empty
                // file reads 0 bytes into a zero-length array, which matches fileLength 0, so an
                // empty array comes back.
                if (input.read(buffer) != fileLength) {
                    return null;
                }
                return buffer;
            } finally {
                Utils.closeQuietly(input);
            }
        }

        @NonNull
        @Override
        public OutputStream openOutput() throws IOException {
            return new FileOutputStream(this.file);
        }

        @NonNull
        @Override
        public InputStream openInput() throws IOException {
            return new FileInputStream(this.file);
        }

        @NonNull
        @Override
        public OutputStream openAppend() throws IOException {
            // Append mode keeps the existing content and writes after it.
            return new FileOutputStream(this.file, true);
        }

        @Override
        public String getAbsolutePath() {
            return file.getAbsolutePath();
        }

        @Nullable
        @Override
        public Iterable<StorageEntry> listChildren() {
            File[] files = file.listFiles();
            // listFiles gives null when the path is not a directory or cannot be listed, and that
            // null is passed on rather than an empty iterable.
            return (files == null) ? null : new FileEntryIterable(files);
        }

        private static class FileEntryIterable implements Iterable<StorageEntry> {

            @NonNull
            private final File[] files;

            FileEntryIterable(@NonNull File[] files) {
                this.files = files;
            }

            @NonNull
            @Override
            public Iterator<StorageEntry> iterator() {
                return new FileEntryIterator();
            }

            /**
             * Walks the array by index, wrapping each File in a new FileEntry on next(); removal
             * is unsupported.
             */
            private class FileEntryIterator implements Iterator {

                private int index;

                @Override
                public boolean hasNext() {
                    return index < files.length;
                }

                @Override
                public Object next() {
                    return nextEntry();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }

                public StorageEntry nextEntry() {
                    return new FileEntry(files[index++]);
                }
            }
        }
    }

}
