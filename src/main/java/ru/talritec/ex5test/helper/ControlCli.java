/*
 * Sends status (the default), stop or shutdown over the helper's local socket and prints the JSON
 * reply. It exits with 1 unless the reply has ok set to true.
 */
package ru.talritec.ex5test.helper;

import org.json.JSONObject;

import ru.talritec.ex5test.HelperClient;

/** Управление helper (status, stop, shutdown) через локальный сокет. */
public final class ControlCli {
    public static void main(String[] args) throws Exception {
        String command = args.length == 0 ? "status" : args[0];
        if (!command.equals("status") && !command.equals("stop") && !command.equals("shutdown")) {
            throw new IllegalArgumentException("Expected status, stop or shutdown");
        }
        JSONObject reply = HelperClient.controlRequest(new JSONObject().put("command", command));
        System.out.println(reply);
        if (!reply.optBoolean("ok")) System.exit(1);
    }
}
