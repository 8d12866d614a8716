package jp.alderel.kiosk.host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host stand-in: Android's MemoryMappedFileDataSource maps the APK into a DirectByteBuffer that only
 * Android itself may build, so under Robolectric no v2/v3 APK signature can be checked. This shadow
 * feeds the digester the same byte range with a plain positional read of the file, so that the real
 * signature verification runs.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ApkDataSource {
  @RealObject private Object real;

  @Implementation
  protected void feedIntoDataDigester(
      @ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
      throws IOException {
    FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
    long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
    FileChannel file = new FileInputStream(fd).getChannel();
    ByteBuffer bytes = ByteBuffer.allocate(size);
    while (bytes.hasRemaining() && file.read(bytes, start + bytes.position()) >= 0) { }
    bytes.flip();
    ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, bytes));
  }
}
