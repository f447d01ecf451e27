/*
 * Helpers for GLES 2.0: native float buffers for vertex data, shader creation and program linking,
 * external OES and 2D textures, and reading bitmaps and shader text from the app's assets and raw
 * resources. The GL helpers need a current GL context on the calling thread. The asset texture
 * loader decodes its image through getImageFromAssetsFile. Both resource readers go through the
 * application-wide context.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import selfie.camera.photo.snap.instagram.filter.beauty.MagiApplication
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * OpenGL 工具类
 */
// 根据坐标创建GL Buffer
fun createBuffer(vertexData: FloatArray): FloatBuffer {
    // Four bytes per float, so 8 coordinates take 32 bytes; a direct buffer in native byte order
    // is what GL can read from.
    val byteBuffer = ByteBuffer.allocateDirect(vertexData.size * 4).order(ByteOrder.nativeOrder())
    val fb = byteBuffer.asFloatBuffer()
    // put leaves the position at the end, so it is rewound to 0 or GL would read from past the
    // data.
    fb.put(vertexData, 0, vertexData.size).position(0)
    return fb
}

// 创建着色器
fun loadShader(type: Int, shaderSource: String): Int {

    val shader = GLES20.glCreateShader(type)
    // A zero handle means creation failed; the current GL error code is appended to the message.
    if (shader == 0) {
        throw RuntimeException("Create Shader Failed!" + GLES20.glGetError())
    }
    GLES20.glShaderSource(shader, shaderSource)
    GLES20.glCompileShader(shader)

    return shader
}

// 链接着色器程序
fun linkProgram(verShader: Int, fragShader: Int): Int {

    val program = GLES20.glCreateProgram()
    if (program == 0) {
        throw RuntimeException("Create Program Failed!" + GLES20.glGetError())
    }
    GLES20.glAttachShader(program, verShader)
    GLES20.glAttachShader(program, fragShader)
    GLES20.glLinkProgram(program)
    // The program is also made current here, so the caller's uniform and draw calls apply to it
    // right after linking.
    GLES20.glUseProgram(program)

    return program
}

// 创建纹理对象
fun createOESTextureObject(): Int {
    val tex = IntArray(1)
    GLES20.glGenTextures(1, tex, 0)
    // Bound only while its sampling parameters are set: nearest when shrinking, linear when
    // enlarging, clamped at both edges.
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0])
    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat())
    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE.toFloat())
    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE.toFloat())
    // Unbinding with 0 keeps later texture calls from changing this texture.
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)

    return tex[0]
}

// 加载assets资源图片
fun loadTexture(name: String): Int {
    val textureIds = IntArray(1)
    GLES20.glGenTextures(1, textureIds, 0)

    // A zero name means no texture was generated; the check below then throws instead of returning
    // it.
    if (textureIds[0] != 0) {
        val bitmap = getImageFromAssetsFile(name)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0])

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        // GL keeps its own copy of the pixels after texImage2D, so the bitmap's memory can be
        // released here.
        bitmap!!.recycle()
    }
    if (textureIds[0] == 0) {
        throw RuntimeException("Error loading texture.")
    }

    return textureIds[0]
}

/**
 * 加载图片到纹理，如果传入了已经使用的纹理id则更新该纹理
 */
fun loadTexture(img: Bitmap?, usedTexId: Int, needRecyle: Boolean): Int {
    // -1 is returned for a null or already recycled bitmap, and nothing is uploaded.
    var textureId = -1
    if (img == null || img.isRecycled()) {
        return textureId
    }
    val textures = IntArray(1)
    // -1 asks for a new texture; any other id is overwritten in place from (0, 0), so the bitmap
    // must fit within that texture's existing size.
    if (usedTexId == -1) {
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE.toFloat())
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, img, 0)
    } else {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId)
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, img)
        textures[0] = usedTexId
    }
    // The bitmap is released only when the caller asks, so it stays usable otherwise.
    if (needRecyle) {
        img.recycle()
    }
    textureId = textures[0]
    return textureId
}

fun getImageFromAssetsFile(fileName: String): Bitmap? {
    var image: Bitmap? = null
    val am = MagiApplication.context.getResources().getAssets()
    try {
        val inputStream = am.open(fileName)
        image = BitmapFactory.decodeStream(inputStream)
        inputStream.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }

    return image

}

/**
 * 读取Raw资源文件的shader源代码字符串
 */
fun getRawString(resourceId: Int): String {
    val inputStream = MagiApplication.context.getResources().openRawResource(resourceId)
    val isreader = InputStreamReader(inputStream)
    val bufreader = BufferedReader(isreader)
    val strBuf = StringBuilder()

    var line: String?
    try {
        // Lines are read one at a time and each gets a newline back, so the shader keeps its line
        // layout.
        line = bufreader.readLine()
        while (line != null) {
            strBuf.append(line)
            strBuf.append("\n")
            line = bufreader.readLine()
        }
    } catch (e: IOException) {
        // A read failure gives an empty string rather than an exception; the finally block still
        // closes the reader.
        return ""
    } finally {
        bufreader.close()
    }

    return strBuf.toString()

}
