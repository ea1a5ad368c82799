package androidx.profileinstaller;

// Runs one of the deferred profile installer callbacks, selected by mode.
public final class a_2 implements Runnable {
    
    public final int a;
    public final Object b;
    public final int c;
    public final Object d;

    /**
     * Parameter order differs from field order: the first argument lands in c and the third (mode)
     * in a, so callers must pass the selector third.
     */
    public a_2(int arg, Object target, int mode, Object payload) {
        this.a = mode;
        this.b = target;
        this.c = arg;
        this.d = payload;
    }

    @Override
    public final void run() {
        int key = this.a;
        Object payload = this.d;
        int arg = this.c;
        Object target = this.b;
        switch (key) {
            case 0:
                ProfileInstaller.b((ProfileInstaller.DiagnosticsCallback) target, arg, payload);
                return;
            case 1:
                ProfileInstaller.a((ProfileInstaller.DiagnosticsCallback) target, arg, payload);
                return;
            // Every mode other than 0 and 1 falls here, so target must then be a
            // DeviceProfileWriter or the cast throws.
            default:
                DeviceProfileWriter.a((DeviceProfileWriter) target, arg, payload);
                return;
        }
    }
}
