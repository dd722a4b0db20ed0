<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map,java.util.TreeMap,no.dranorix.ocean.sima.runtime.service.SystemInformation" %>
<%
  SystemInformation info = new SystemInformation();
  Map<String, String> memory = new TreeMap<>();
  info.getMeminfo(memory);
  Map<String, String> cpu = new TreeMap<>();
  info.getCPUInfo(cpu);
  Object title = application.getAttribute("title");
%>
<!DOCTYPE html>
<html>
<head><title><%= title != null ? title : "SIMA Runtime Service" %></title></head>
<body>
<h1><%= title != null ? title : "SIMA Runtime Service" %></h1>
<table>
  <tr><th>Service URL</th><td><%= application.getAttribute("service_url") %></td></tr>
  <tr><th>Version</th><td><%= application.getAttribute("git_build_version") %></td></tr>
  <tr><th>Built</th><td><%= application.getAttribute("git_build_time") %></td></tr>
  <tr><th>Commit</th><td><%= application.getAttribute("git_commit_id") %></td></tr>
  <tr><th>Branch</th><td><%= application.getAttribute("git_branch") %></td></tr>
  <tr><th>Running in Docker</th><td><%= SystemInformation.isRunningInDocker() %></td></tr>
  <tr><th>System load average</th><td><%= info.getSystemLoadAverage() %></td></tr>
  <tr><th>Free memory (GB)</th><td><%= info.getFreeMemory() %></td></tr>
</table>
<h2>Memory</h2>
<table>
<% for (Map.Entry<String, String> e : memory.entrySet()) { %>
  <tr><th><%= e.getKey() %></th><td><%= e.getValue() %></td></tr>
<% } %>
</table>
<h2>Processor</h2>
<table>
<% for (Map.Entry<String, String> e : cpu.entrySet()) { %>
  <tr><th><%= e.getKey() %></th><td><%= e.getValue() %></td></tr>
<% } %>
</table>
</body>
</html>
