package app.linkapp.tv

import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The device's APK signature check maps the file into an Android-only DirectByteBuffer, which the
 * JVM refuses; this reads the same bytes through a FileChannel so v2/v3 signatures verify.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMappedDataSource {
    @RealObject lateinit var real: Any

    private fun field(name: String) = real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real)

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(field("mFd") as FileDescriptor).channel
        val start = field("mFilePosition") as Long + offset
        while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) Unit
        buffer.flip()
        Class.forName("android.util.apk.DataDigester", false, real.javaClass.classLoader)
            .getDeclaredMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }
            .invoke(digester, buffer)
    }
}
