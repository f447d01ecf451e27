package selfie.camera.photo.snap.instagram.filter.beauty.view.photo.popupview

/** Where a [BasePopupView] is between show() and its removal. */
enum class PopupStatus { Showing, Show, Dismissing, Dismiss }
