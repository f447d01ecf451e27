// Stand-in for CameraX (androidx.camera.core.CameraX): only the lens facing the app names
package androidx.camera.core

class CameraX {
    enum class LensFacing { FRONT, BACK }
}
