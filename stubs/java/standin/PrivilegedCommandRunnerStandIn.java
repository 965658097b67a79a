/*
 * Stand-in for the device's privileged command runner (the service MxServiceManager binds through
 * the com.symbol.osx intent): it runs each command with the shell, its output discarded, and
 * answers its exit code; it keeps the commands it ran for tests to read. The buffer operations
 * are not used by the app.
 */
package standin;

import com.mx.brinetra.proxyframework.IPrivilegedCommandRunner;

import java.util.ArrayList;
import java.util.List;

public class PrivilegedCommandRunnerStandIn extends IPrivilegedCommandRunner.Stub {
    public final List<String> commands = new ArrayList<>();

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized int execute(String cmd) {
        commands.add(cmd);
        try {
            Process process = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return process.waitFor();
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int runOperation(int opIndex, int param) {
        throw new UnsupportedOperationException("runOperation");
    }

    @Override
    public boolean checkAccess(int callerUid, int opIndex) {
        throw new UnsupportedOperationException("checkAccess");
    }

    @Override
    public int fillBufferWithStatus(int opIndex, byte[] fillBuf, int status) {
        throw new UnsupportedOperationException("fillBufferWithStatus");
    }

    @Override
    public int fillBuffer(int opIndex, byte[] fillBuf, int status) {
        throw new UnsupportedOperationException("fillBuffer");
    }

    @Override
    public void sendBuffer(int opIndex, byte[] buf) {
        throw new UnsupportedOperationException("sendBuffer");
    }
}
