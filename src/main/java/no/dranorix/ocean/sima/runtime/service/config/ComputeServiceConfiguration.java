package no.dranorix.ocean.sima.runtime.service.config;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.marintek.sima.compute.SimaComputeService;

/**
 * Utility class for the JSON configuration of remote compute services.
 *
 */
public class ComputeServiceConfiguration {

	/**
	 * Matches a whole line "key: prefix${VAR}" or "key: prefix${VAR:default}". Group 1 is the key
	 * with its colon, 2 the literal prefix, 3 the variable and 5 the default.
	 */
	private static Pattern pattern = Pattern.compile("([^:]+\\s*:\\s*)([^\\$]*)\\$\\{([^:]+)(:(.*))*\\}");

	/**
	 * Helper method for quick loading of an JSON configuration file.
	 * 
	 * @param file File to load.
	 * @return Returns a Map of the loaded Java remote compute services.
	 * @throws JsonParseException Thrown if the JSON can't be parsed.
	 * @throws JsonMappingException Thrown if the JSON doesn't match the Java structure.
	 * @throws IOException Thrown if the Java file can't be found.
	 */
	public static Map<String, SimaComputeService> readComputeServiceList(File file)
			throws JsonParseException, JsonMappingException, IOException {
		// A missing file gives null rather than an exception.
		if (file.exists())
			try (InputStream stream = Files.newInputStream(file.toPath(), StandardOpenOption.READ)) {
				return readComputeServiceList(stream);
			}
		return null;
	}

	/**
	 * Reads in all remote compute services from the JSON provided from the stream.
	 * 
	 * @param stream Stream to parse the JSON from.
	 * @return Returns a Map with all compute services.
	 * @throws JsonParseException Thrown if the JSON can't be read.
	 * @throws JsonMappingException Thrown if there's a mismatch between the JSON and the wanted Java structure.
	 * @throws IOException Thrown if the Java file can't be read from.
	 */
	public static Map<String, SimaComputeService> readComputeServiceList(InputStream stream)
			throws JsonParseException, JsonMappingException, IOException {
		StringBuilder sb = new StringBuilder();
		// JSON is valid YAML, so both formats parse. The disabled start marker only affects
		// writing.
		ObjectMapper mapper = new ObjectMapper(new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER));

		// Substitution is textual and happens before parsing, so a substituted value is parsed as
		// YAML and can change the type or structure.
		processConfiguration(stream, sb);
		StringReader sr = new StringReader(sb.toString());

		return mapper.readValue(sr, new TypeReference<Map<String, SimaComputeService>>() {
		});
	}

	static void processConfiguration(InputStream stream, StringBuilder sb) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));

		String line = null;
		Matcher matcher = pattern.matcher("\\D");

		while ((line = br.readLine()) != null) {
			matcher.reset(line);
			if (matcher.matches()) {
				String prefix = matcher.group(2);
				String variable = matcher.group(3);
				String defaultValue = matcher.group(5);

				// Lookup order is environment variable, then JVM system property, then the
				// default.
				String systemValue = System.getenv(variable);
				if (systemValue == null) {
					systemValue = System.getProperty(variable, defaultValue);
				}

				if (systemValue != null) {
					line = matcher.group(1) + prefix + systemValue;
				} else if (defaultValue != null && !defaultValue.isEmpty()) {
					line = matcher.group(1) + defaultValue;
				} else {
					// With no value and no default, only the key remains and the prefix is
					// dropped.
					line = matcher.group(1);
				}
			}
			// Lines are rejoined with "\n" whatever the original line endings were.
			sb.append(line);
			sb.append("\n");
		}
	}
}
