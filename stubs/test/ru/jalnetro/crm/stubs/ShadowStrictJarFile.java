/*
 * Stand-in for the native zip code behind android.util.jar.StrictJarFile, which Robolectric leaves
 * empty, backed by java.util.zip so that PackageManager can read an APK. Android's own
 * StrictJarVerifier still checks the digests and the signature.
 */
package ru.jalnetro.crm.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.util.jar.StrictJarFile", isInAndroidSdk = false)
public class ShadowStrictJarFile {
  /** Open archives and iterations over their entries, by the handle the natives return. */
  private static final Map<Long, Object> handles = new ConcurrentHashMap<>();
  private static final AtomicLong lastHandle = new AtomicLong();

  @RealObject
  private Object realObject;

  private static long add(Object value) {
    long handle = lastHandle.incrementAndGet();
    handles.put(handle, value);
    return handle;
  }

  @Implementation
  protected static long nativeOpenJarFile(String name, int fd) throws IOException {
    return add(new ZipFile(name));
  }

  @Implementation
  protected static long nativeStartIteration(long nativeHandle, String prefix) {
    return add(((ZipFile) handles.get(nativeHandle)).stream().filter(entry -> entry.getName().startsWith(prefix)).iterator());
  }

  @Implementation
  protected static ZipEntry nativeNextEntry(long iterationHandle) {
    Iterator<?> entries = (Iterator<?>) handles.get(iterationHandle);
    return entries.hasNext() ? (ZipEntry) entries.next() : null;
  }

  @Implementation
  protected static ZipEntry nativeFindEntry(long nativeHandle, String entryName) {
    return ((ZipFile) handles.get(nativeHandle)).getEntry(entryName);
  }

  @Implementation
  protected static void nativeClose(long nativeHandle) throws IOException {
    ((ZipFile) handles.remove(nativeHandle)).close();
  }

  @Implementation
  protected InputStream getZipInputStream(ZipEntry entry) throws IOException {
    long nativeHandle = ReflectionHelpers.getField(realObject, "nativeHandle");
    return ((ZipFile) handles.get(nativeHandle)).getInputStream(entry);
  }
}
