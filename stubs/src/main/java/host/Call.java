// Stand-in for the host platform (not the real one): a job the launcher runs that is a public
// call rather than an operation (an import or integration handle, an import or export plug-in).
// A run {"call": "Name", ...} makes host.calls.Name and hands it the run.
package host;

import java.io.PrintStream;

import com.alibaba.fastjson.JSONObject;

public interface Call {
    /** Calls the job the way its caller does, on the run's data, and prints what it did. */
    void run(JSONObject run, PrintStream out);
}
