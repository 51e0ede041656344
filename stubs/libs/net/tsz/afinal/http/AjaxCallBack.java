// Stand-in for afinal's AjaxCallBack (afinal is not served by any registry): the callbacks of a FinalHttp
// call, all run on the main thread; each is a no-op unless overridden.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

    public void onStart() {
    }

    /** count = total bytes (the bytes read so far when the length is unknown), never 0; current = bytes read. */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
