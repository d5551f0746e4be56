// Stand-in for Samsung Knox's ApplicationPolicy: acts on the host's PackageManager and
// ActivityManager (enabled settings of apps and components, running processes, sizes).
package android.app.enterprise;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationPolicy {

  private final Context context;

  ApplicationPolicy(Context context) {
    this.context = context;
  }

  /**
   * This stub makes no permission or licence check, unlike Knox's ApplicationPolicy, which throws
   * SecurityException when the caller lacks the required Knox permission.
   */
  public boolean setDisableApplication(String packageName) {
    return setEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
  }

  public boolean setEnableApplication(String packageName) {
    return setEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
  }

  public boolean getApplicationStateEnabled(String packageName) {
    try {
      return isEnabled(context.getPackageManager().getApplicationEnabledSetting(packageName));
    } catch (IllegalArgumentException notInstalled) {
      return false;
    }
  }

  public boolean getApplicationComponentState(ComponentName component) {
    return isEnabled(context.getPackageManager().getComponentEnabledSetting(component));
  }

  public boolean setApplicationComponentState(ComponentName component, boolean enable) {
    context.getPackageManager().setComponentEnabledSetting(component,
        enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    return getApplicationComponentState(component) == enable;
  }

  public boolean isApplicationRunning(String packageName) {
    return !pidsOf(packageName).isEmpty();
  }

  /**
   * This stub only calls killBackgroundProcesses, so a foreground process survives, whereas Knox's
   * stopApp force-stops the application.
   */
  public boolean stopApp(String packageName) {
    activityManager().killBackgroundProcesses(packageName);
    return !isApplicationRunning(packageName);
  }

  public long getApplicationTotalSize(String packageName) {
    try {
      ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
      return sizeOf(info.sourceDir) + sizeOf(info.dataDir);
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  public long getApplicationMemoryUsage(String packageName) {
    List<Integer> pids = pidsOf(packageName);
    int[] pidArray = new int[pids.size()];
    for (int i = 0; i < pidArray.length; i++) pidArray[i] = pids.get(i);
    long bytes = 0;
    Debug.MemoryInfo[] infos = activityManager().getProcessMemoryInfo(pidArray);
    if (infos != null) {
      for (Debug.MemoryInfo info : infos) bytes += info.getTotalPss() * 1024L;
    }
    return bytes;
  }

  private boolean setEnabledSetting(String packageName, int state) {
    try {
      context.getPackageManager().setApplicationEnabledSetting(packageName, state, 0);
      return true;
    } catch (IllegalArgumentException notInstalled) {
      return false;
    }
  }

  private static boolean isEnabled(int setting) {
    return setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        || setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
  }

  private ActivityManager activityManager() {
    return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
  }

  private List<Integer> pidsOf(String packageName) {
    List<Integer> pids = new ArrayList<>();
    List<ActivityManager.RunningAppProcessInfo> processes =
        activityManager().getRunningAppProcesses();
    if (processes != null) {
      for (ActivityManager.RunningAppProcessInfo process : processes) {
        if (packageName.equals(process.processName) || (process.pkgList != null
            && Arrays.asList(process.pkgList).contains(packageName))) {
          pids.add(process.pid);
        }
      }
    }
    return pids;
  }

  private static long sizeOf(String path) {
    return path == null ? 0 : sizeOf(new File(path));
  }

  private static long sizeOf(File file) {
    File[] children = file.listFiles();
    if (children == null) return file.length();
    long size = 0;
    for (File child : children) size += sizeOf(child);
    return size;
  }
}
