/*
 * Runs on the UI thread after ApkUrlResolver: it closes the resolver's progress dialog, then calls
 * downloadApk with the resolver's possibly rewritten args.
 */
package cn.m4399.operate;

class DownloadStarter implements Runnable {
    final ApkUrlResolver resolver;

    DownloadStarter(ApkUrlResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void run() {
        resolver.dialog.dismiss();
        ActionDispatcher.downloadApk(resolver.activity, resolver.args, resolver.manual);
    }
}
