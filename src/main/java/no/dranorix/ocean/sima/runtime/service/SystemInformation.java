/*
 * Gathers host facts by running cat on Linux /proc files and matching each output line against a
 * regular expression; only the load average comes from the platform MXBean. Any read failure is
 * printed to stderr and yields false, 0.0 or an unchanged map.
 */
package no.dranorix.ocean.sima.runtime.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemInformation {
	/**
	 * Matches a cgroup line whose path starts with /docker/, for example 12:memory:/docker/abc.
	 */
	private static final Pattern running_in_docker = Pattern.compile("\\d+:[^:]+:\\/docker\\/.+");
	/**
	 * The number must be followed by a unit, so lines such as HugePages_Total: 0 are skipped.
	 */
	private static final Pattern meminfo_pattern = Pattern.compile("^(\\w+):\\s+(\\d+)\\s+.+$");;
	private static final Pattern cpuinfo_pattern= Pattern.compile("^(.+)\\s+:\\s(.+)$");
	private static final Pattern mem_available_pattern = Pattern.compile("^MemAvailable:\\s+(\\d+)\\s+.+$");

	static boolean isRunningInDocker(String input) {
		return running_in_docker.matcher(input).find();
	}

	public static boolean isRunningInDocker() {
		try (InputStream input = exec("cat", "/proc/1/cgroup")) {
			BufferedReader isr = new BufferedReader(new InputStreamReader(input));
			String in = isr.readLine();
			// Only the first line of the cgroup file for PID 1 is checked; empty output gives a
			// null line, whose match throws and is caught, returning false.
			return isRunningInDocker(in);
		} catch (Exception e) {
			System.err.println("Failed reading /proc/1/cgroup");
			e.printStackTrace();
		}

		return false;
	}


	public double getSystemLoadAverage() {
		return round(ManagementFactory.getOperatingSystemMXBean().
				getSystemLoadAverage(), 2);
	}

	public double getFreeMemory() {
		try (InputStream input = exec("cat", "/proc/meminfo")) {
			BufferedReader isr = new BufferedReader(new InputStreamReader(input));
			String in = null;
			while ((in=isr.readLine())!=null) {
				Matcher matcher = mem_available_pattern.matcher(in);
				if (matcher.find()) {
					// MemAvailable is given in kB, so two divisions by 1024 give gigabytes:
					// 8388608 kB becomes 8.0.
					return round(Double.parseDouble(matcher.group(1)) / 1024 / 1024, 2);
				}
			}
		} catch (Exception e) {
			System.err.println("Failed reading /proc/meminfo");
			e.printStackTrace();
		}

		return 0.0;
	}

	public void getMeminfo(Map<String, String> system) {
		try (InputStream input = exec("cat", "/proc/meminfo")) {
			BufferedReader isr = new BufferedReader(new InputStreamReader(input));
			String in = null;
			while ((in=isr.readLine())!=null) {
				Matcher matcher = meminfo_pattern.matcher(in);
				if (matcher.find()) {
					// Converts kB to bytes, then formats with SI units: MemTotal 16384 kB becomes
					// 16777216 bytes, shown as 16.8 MB.
					system.put(matcher.group(1), humanReadableByteCount(
							Long.parseLong(matcher.group(2))*1024, true));
				}
			}
		} catch (Exception e) {
			System.err.println("Failed reading /proc/meminfo");
			e.printStackTrace();
		}
	}

	public void getCPUInfo(Map<String, String> system) {
		try (InputStream input = exec("cat", "/proc/cpuinfo")) {
			BufferedReader isr = new BufferedReader(new InputStreamReader(input));
			String in = null;
			while ((in=isr.readLine())!=null) {
				Matcher matcher = cpuinfo_pattern.matcher(in);
				if (matcher.find()) {
					// Each processor repeats the same keys, so later blocks overwrite earlier ones
					// in the map; lines with an empty value never match and are skipped.
					system.put(matcher.group(1), matcher.group(2));
				}
			}
		} catch (Exception e) {
			System.err.println("Failed reading /proc/cpuinfo");
			e.printStackTrace();
		}
	}

	public static double round(double value, int places) {
		if (places < 0) throw new IllegalArgumentException();

		// new BigDecimal(double) keeps the exact binary value, so HALF_UP rounds that value, not
		// its decimal text.
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}

	private static InputStream exec(String... cmd) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// Stderr is merged into the returned stream, and closing stdin tells the child that no
		// input is coming; the caller must close the returned stream.
		pb.redirectErrorStream(true);
		Process process = pb.start();
		process.getOutputStream().close();

		return process.getInputStream();
	}

	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		// exp is the largest power of the unit not above bytes: 1500000 with SI gives exp 2 and
		// prefix M, so the result is 1.5 MB.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

}
