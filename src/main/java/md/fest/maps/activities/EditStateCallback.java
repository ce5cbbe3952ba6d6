/*
 * Completion hook for the direction_edit slide-in: it runs the caller's callback first, then
 * resets the direction search view.
 */
package md.fest.maps.activities;

final class EditStateCallback implements SearchController.Callback {
    final SearchController controller;
    final SearchController.Callback callback;

    EditStateCallback(SearchController controller, SearchController.Callback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    public final void onComplete() {
        if (this.callback != null) {
            this.callback.onComplete();
        }

        this.controller.clearDirectionSearch();
    }
}
