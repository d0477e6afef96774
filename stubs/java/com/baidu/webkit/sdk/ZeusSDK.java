/*
 * Stand-in for the embedded browser engine's SDK entry point. The engine is a renderer and is not
 * rebuilt: this one asks the app for the engine package when none is installed, "installs" it (copies
 * it into its own folder under the app's files dir), reports that, and finishes init.
 */
package com.baidu.webkit.sdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ZeusSDK {

    public static final String SDK_VERSION = "1.0.0";
    private static final int ERROR_NO_PACKAGE = 1;
    private static final int ERROR_COPY_FAILED = 2;

    public interface Client {
        void onInitFinished(boolean success);

        String requestZeusEngine(String sdkVersion);

        void onInstallFinished(boolean success, int errorCode);
    }

    public static class Configuration {
        boolean threadingInitialization;

        public Configuration setAppID(String appId) {
            return this;
        }

        public Configuration setCUID(String cuid) {
            return this;
        }

        public Configuration setEnablePullToRefresh(boolean enable) {
            return this;
        }

        public Configuration setThreadingInitialization(boolean threadingInitialization) {
            this.threadingInitialization = threadingInitialization;
            return this;
        }
    }

    public static void initSDKEnvironment(final Context context, final Client client, Configuration config) {
        Runnable init = new Runnable() {
            @Override
            public void run() {
                File engine = new File(new File(context.getFilesDir(), "zeus"), "engine.pkg");
                if (!engine.isFile()) {
                    int errorCode = install(client.requestZeusEngine(SDK_VERSION), engine);
                    client.onInstallFinished(errorCode == 0, errorCode);
                }
                // without an engine the real SDK falls back to the system web view
                client.onInitFinished(true);
            }
        };
        if (config.threadingInitialization) {
            new Thread(init, "ZeusInit").start();
        } else {
            init.run();
        }
    }

    private static int install(String packagePath, File engine) {
        if (packagePath == null || !new File(packagePath).isFile()) {
            return ERROR_NO_PACKAGE;
        }
        try {
            engine.getParentFile().mkdirs();
            Files.copy(new File(packagePath).toPath(), engine.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            engine.delete();
            return ERROR_COPY_FAILED;
        }
    }

    public static void destroy() {
    }
}
