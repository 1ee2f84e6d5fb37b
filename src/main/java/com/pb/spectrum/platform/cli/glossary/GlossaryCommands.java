/*
 * Spring Shell commands that list, import and export glossary entities through the REST connection
 * held by the injected CliContext. Import reads one CSV file or each entry of a folder, builds an
 * entity from its name line, description line and property rows, and posts it. Each file's outcome
 * goes into a shared success list or a failure map, which formatImportOutput then renders as ASCII
 * tables. Export fetches the published and draft versions by key and writes each version found to
 * its own CSV file. quoteField and splitFields form a pair, so an exported field that holds the
 * delimiter or starts with a quote reads back whole.
 */
package com.pb.spectrum.platform.cli.glossary;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliException;
import com.pb.spectrum.api.cli.CliRESTException;
import com.pb.spectrum.platform.cli.glossary.data.GlossaryEntity;
import com.pb.spectrum.platform.cli.glossary.data.GlossaryEntityProperty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class GlossaryCommands implements CommandMarker {

	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(GlossaryCommands.class);
	/**
	 * Commands report failures through this logger and then return null instead of a message.
	 */
	Logger errLogger = Logger.getLogger(this.getClass().getName());

	/**
	 * Entity lookups append "/key/name" to this path, and imports post to "/import".
	 */
	private static final String GLOSSARY_CONFIGURATION_SERVICE_URL = "/managers/PlatformConfiguration/glossary";
	private static final String DEFAULT_DELIMITER_PIPE = "|";
	/**
	 * String.split takes a regex, and a bare "|" there would split between every character, so the
	 * pipe needs this escaped form.
	 */
	private static final String DEFAULT_DELIMITER_PIPE_REGEX = "\\|";
	private static final List<String> ALLOWED_DELIMITER_LIST = Arrays.asList(DEFAULT_DELIMITER_PIPE, ",", ";", "\t");
	static final String INVALID_FOLDERNAME_CHARS = "\\/:*?<>|";
	private CliContext context;

	@Autowired
	public void setContext(CliContext context) {
		this.context = context;
	}
	
	@CliCommand(value = {"glossaryentity list"}, help = "Displays a list of existing glossary entities")
	public String listEntities(){
		try {
			String glossaryEntitiesListAsStr = context.getConnection().get(GLOSSARY_CONFIGURATION_SERVICE_URL, MediaType.APPLICATION_JSON_TYPE);
			JSONArray glossaryEntitiesArray = new JSONArray(glossaryEntitiesListAsStr);
			// The set shows a repeated name once, and the table follows HashSet iteration order
			// rather than the server's order.
			Set<String> entityNames = new HashSet<>();
			for(int i = 0; i < glossaryEntitiesArray.length(); i++){
				entityNames.add(((JSONObject)glossaryEntitiesArray.get(i)).get("name").toString());
			}
			
			if(entityNames.isEmpty()){
				return "There are no glossary entities.";
			}
			else{
				ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
				return tableGenerator.generateTable("Name", new ArrayList<String>(entityNames));
			}
		}catch(CliException e){
			errLogger.severe("Error: Unable to get the list of glossary entities: " + e.getMessage());
			return null;
		}
	}
	
    
    
	@CliCommand(value = {"glossaryentity import"}, help = "Imports glossary entity from CSV file and creates a v1.0 Draft")
	public String importEntity(
			@CliOption(key = { "", "i", "inputPath" }, mandatory = true, help = "CSV File or a folder containing CSV files from which the glossary entities are to be imported") String glossaryEntityFilePath,
			@CliOption(key = { "d", "delimiter" }, help = "Delimiter used in the import file. Allowed delimiter characters - COMMA(,)   SEMICOLON(;)   TAB(\\t)  PIPE(|)", unspecifiedDefaultValue = "|") String delimiter){
		try {
			File inputFile = new File(glossaryEntityFilePath);
			Map<String, String> failedImportMap = new HashMap<String, String>();
			List<String> successImportList = new ArrayList<String>();
			// A missing path ends the command before any file is read.
			if (!inputFile.exists()) {
				errLogger.severe("Error: File Path does not exist");
				return null;
			}
			if (inputFile.isDirectory()) {
				// directory containing glossaryEntity files
				for (File file : inputFile.listFiles()) {
					if (!file.exists()) {
						failedImportMap.put(file.getName(), "File not found");
					} else if (file.isFile()) {
						// file
						if (file.getName().contains(".")
								&& file.getName().substring(file.getName().lastIndexOf(".")).equalsIgnoreCase(".csv")) {
							// Reached only when the text after the last dot equals ".csv" ignoring
							// case, so "data.CSV" is imported while "data.csv.txt" is reported as
							// unsupported.
							readEntityFromFile(file, failedImportMap, successImportList,delimiter);
						} else {
							failedImportMap.put(file.getName(), "Only .csv files are supported");
						}
					} else {
						// Subfolders are reported here and are not searched.
						failedImportMap.put(file.getName(), "File not valid");
					}
				}
			} else {
				if (inputFile.isFile()) {
					// file containing a single glossaryEntity
					readEntityFromFile(inputFile, failedImportMap, successImportList, delimiter);
				}
				else{
					// unknown
					errLogger.severe("Unable to read the input path. it is neither a file nor a folder.");
					return null;
				}
			}
			// A folder with no entries yields an empty string, because both tables are skipped.
			return formatImportOutput(successImportList, failedImportMap);
			
		} catch (Throwable e) {
			// An exception from any one file ends the whole import here with null, so no table is
			// printed, even for files that were already posted.
			errLogger.severe("Unable to import glossary entity: " + e.getMessage());
			return null;
		}
	}

	@CliCommand(value = { "glossaryentity export" }, help = "Exports a glossary entity")
	public String exportEntity(
			@CliOption(key = { "n", "name" }, mandatory = true, help = "Name of the glossary entity to be exported") String entityName,
			@CliOption(key = { "", "o", "outputPath" }, help = "Output directory for glossary entity export in .csv format", unspecifiedDefaultValue = ".") String outputFilePath,
			@CliOption(key = { "d", "delimiter" }, help = "Delimiter used in the export file. Allowed delimiter characters - COMMA(,)   SEMICOLON(;)   TAB(\\t)  PIPE(|)", unspecifiedDefaultValue = "|") String delimiter){
		try {
			// A blank path such as "  " falls back to the current directory.
			if (StringUtils.isBlank(outputFilePath))
				outputFilePath = ".";
			// Import checks the delimiter per file inside readEntityFromFile, while export rejects
			// a bad delimiter up front with a message.
			if ((delimiter != null) && !ALLOWED_DELIMITER_LIST.contains(delimiter) ) {
				return String.format("Delimiter %s not supported", delimiter);
			}
			File outputDirectory = new File(outputFilePath);

			if (!outputDirectory.exists()) {
				// mkdir creates only the last folder, so it fails when a parent folder is missing.
				if (!outputDirectory.mkdir()) {
					errLogger.severe(
							String.format("Unable to create the given directory for export: %s", outputDirectory.getCanonicalPath()));
					return null;
				}
			} 
			else if (!outputDirectory.isDirectory()) {
				errLogger.severe(
						"Output path is not a directory");
				return null;
			}

			// The published version is keyed by the upper-cased name and the draft by that key
			// plus "_Draft", so "Customer" looks up "CUSTOMER/Customer" and
			// "CUSTOMER_Draft/Customer".
			JSONObject glossaryEntityPublished = getGlossaryEntity(entityName.toUpperCase(), entityName);
			JSONObject glossaryEntityInProgress = getGlossaryEntity(entityName.toUpperCase()+"_Draft", entityName);
			// getGlossaryEntity returns null only on a 404 and throws on other errors, so reaching
			// this line means neither version exists.
			if(glossaryEntityPublished==null && glossaryEntityInProgress==null) {
				//Entity does not exist
				errLogger.severe(String.format("Glossary Entity with name %s not found", entityName));
				return null;
			}
			// writeEntityToFile returns at once for a null version, so only the versions that were
			// found are written.
			writeEntityToFile(outputDirectory, glossaryEntityPublished, delimiter, "Published");
			writeEntityToFile(outputDirectory, glossaryEntityInProgress, delimiter, "Draft-InProgress");
			return String.format("Glossary Entity %s exported successfully at %s", entityName,
					outputDirectory.getCanonicalPath());
		} catch (CliException | IOException e) {
			errLogger.severe("Unable to export glossary entity: " + e.getMessage());
			return null;
		}
	}
	
	
	/**
	 * A 404 becomes null; any other REST failure is rethrown carrying the server's message, and
	 * any other CliException is rethrown with its own message.
	 */
	private JSONObject getGlossaryEntity(String entityKey, String entityName) throws CliException {
		try {
			String glossaryEntityStr = context.getConnection().get(GLOSSARY_CONFIGURATION_SERVICE_URL + "/" + entityKey + "/"
					+ entityName, MediaType.APPLICATION_JSON_TYPE);
			return new JSONObject(glossaryEntityStr);
		} 
		catch(CliException e) {
			if(e instanceof CliRESTException) {
				// if 404 ignore
				if(((CliRESTException)e).getStatus().getStatusCode()!=404) 
					throw new CliException(((CliRESTException)e).getServerMessage());
				else 
					return null;
			}
			else 
				throw new CliException(e.getMessage()); 
		}
	}

	/**
	 * The file must have "label:name" on its first line, "label:description" on its second, a
	 * header line containing "PropertyName", and then rows of name, description and data type. A
	 * failed check records a message under the file name and returns without posting.
	 */
	private void readEntityFromFile(File file, Map<String, String> failedImportMap, List<String> successImportList, String delimiter)
			throws IOException, JSONException, CliException {
		// A null delimiter passes here, and then falls back to the pipe default.
		if ((delimiter != null) && !ALLOWED_DELIMITER_LIST.contains(delimiter) ) {
			failedImportMap.put(file.getName(), "Delimiter not supported");
			return;
		}
		GlossaryEntity glossaryEntity = new GlossaryEntity();
		// readAllLines decodes the file as UTF-8; bytes that are not valid UTF-8 throw, and
		// importEntity's catch ends the whole import.
		List<String> allLines = Files.readAllLines(file.toPath());

		// Comma, semicolon and tab mean nothing special in a regex, so they serve as their own
		// split pattern.
		String delimiterRegex = delimiter;
		String delimiterType = "provided";
		// After the check above, only a null delimiter reaches this branch.
		if(delimiter ==null || delimiter.trim().isEmpty()) {
			delimiter = DEFAULT_DELIMITER_PIPE;
			delimiterRegex = DEFAULT_DELIMITER_PIPE_REGEX; 
			delimiterType = "default";
		}
		else if(delimiter.equals(DEFAULT_DELIMITER_PIPE)) {
			delimiterRegex = DEFAULT_DELIMITER_PIPE_REGEX;
		}

		//Header Section Name,description validations
		if(allLines.isEmpty() || allLines.get(0).isEmpty() || splitFields(allLines.get(0), delimiterRegex, delimiter)[0].isEmpty()) {
			// Reached for an empty file, an empty first line, or a first line that starts with the
			// delimiter, such as "|EntityName:X".
			failedImportMap.put(file.getName(), "Entity name is missing. It is a mandatory field");
			return;
		}

		String finalDelimitor = delimiter;
		// The file passes if any line contains the delimiter, so a comma file read with the
		// default pipe fails here with the message "default delimiter |".
		if( allLines.stream().filter(line-> line.contains(finalDelimitor)).collect(Collectors.toList()).size() == 0) {
			failedImportMap.put(file.getName(), String.format("File not delimited with the %s delimiter %s",delimiterType,delimiter));
			return;
		}

		// The name is the text after the first colon of the first field, so "EntityName:Customer"
		// gives "Customer", and a field with no colon gives an empty name.
		glossaryEntity.setName(StringUtils.substringAfter(splitFields(allLines.get(0), delimiterRegex, delimiter)[0], ":"));
		// A one-line file gets an empty description.
		glossaryEntity.setDescription(allLines.size() < 2 ? "" : StringUtils.substringAfter(splitFields(allLines.get(1), delimiterRegex, delimiter)[0], ":"));

		// The match is by substring, so the first line that contains "PropertyName" anywhere is
		// taken as the header.
		Optional<String> propertyHeaderline = allLines.stream()
				.filter(line -> line.contains("PropertyName"))
				.findFirst();
		if(!propertyHeaderline.isPresent()) {
			failedImportMap.put(file.getName(), "Atleast one property is required.");
			return;
		}

		// indexOf returns the first line equal to the matched text, which is that same first
		// match, so rows start right after it.
		int propertiesStartIndex=allLines.indexOf(propertyHeaderline.get())+1;

		for(int i=propertiesStartIndex;i<allLines.size();i++) {
			// Blank rows are skipped but still count in the numbering: with the header at index 3,
			// a blank line at 4 and a bad row at 5, the error names Property#2.
			if(!allLines.get(i).isEmpty()) {
				// A row with fewer than three fields, or an empty third one, fails the data type
				// check. Passing that check guarantees that indexes 1 and 2 exist.
				String[] propertyFields = splitFields(allLines.get(i), delimiterRegex, delimiter);
				if(propertyFields[0].isEmpty()) {
					failedImportMap.put(file.getName(), String.format("Name is required in Property#%s", (i-propertiesStartIndex)+1));
					return;
				}
				else if(propertyFields.length<3 || propertyFields[2].isEmpty()) {
					failedImportMap.put(file.getName(), String.format("Data type is required in Property#%s", (i-propertiesStartIndex)+1));
					return;
				}
				GlossaryEntityProperty glossaryEntityProperty = new GlossaryEntityProperty();
				glossaryEntityProperty.setName(propertyFields[0]);
				glossaryEntityProperty.setDescription(propertyFields[1]);
				glossaryEntityProperty.setDataType(propertyFields[2]);
				// Fields after the third are ignored.
				glossaryEntity.addProperty(glossaryEntityProperty);
			}
		}

		if(glossaryEntity.getProperties().isEmpty()) {
			// Reached when the header has no non-blank rows after it.
			failedImportMap.put(file.getName(), "Atleast one property is required");
		}
		else {
			try {
				createGlossaryEntity(glossaryEntity);
				successImportList.add(file.getName());
			}
			catch(CliRESTException e) {
				failedImportMap.put(file.getName(), e.getServerMessage());
			}
		}
	}

	private void writeEntityToFile(File outputDirectory, JSONObject glossaryEntityAsJSONObj,String delimiter, String status) throws IOException {
		if(glossaryEntityAsJSONObj==null)
			return;
		List<String> lines = new ArrayList<String>();
		if(delimiter ==null || delimiter.trim().isEmpty()) {
			delimiter = DEFAULT_DELIMITER_PIPE;
		}
		// The lines follow the layout that import expects (name, description, blank line, header,
		// rows), so a file written with a given delimiter can be imported back with the same one.
		lines.add(quoteField("EntityName:"+glossaryEntityAsJSONObj.getString("name"), delimiter));
		lines.add(quoteField("EntityDescription:"+glossaryEntityAsJSONObj.getString("description"), delimiter));
		lines.add("");
		lines.add("PropertyName"+delimiter+"PropertyDescription"+delimiter+"PropertyDataType");
		// getString and getJSONObject throw a JSONException when a key is absent.
		JSONArray properties = glossaryEntityAsJSONObj.getJSONObject("schemaDefinition").getJSONArray("attributes");
		for(int i=0; i<properties.length(); i++) {
			JSONObject property = (JSONObject) properties.get(i);
			lines.add(quoteField(property.getString("name"), delimiter)
					+delimiter
					+quoteField(property.getString("description"), delimiter) 
					+delimiter
					+quoteField(property.getJSONObject("attributeType").getString("name"), delimiter));
		}
		// The file name uses the server's name and the status, for example
		// "Customer_Published.csv" or "Customer_Draft-InProgress.csv".
		File outputFile = new File(outputDirectory, glossaryEntityAsJSONObj.getString("name")+"_"+status+".csv");
		outputFile.createNewFile();
		// writeLines replaces any earlier contents, so a repeated export overwrites the file.
		FileUtils.writeLines(outputFile, lines);
	}

	/**
	 * Quotes a field that holds the delimiter or starts with a quote, doubling its quotes as CSV
	 * does, so that splitFields reads it back whole.
	 */
	private static String quoteField(String field, String delimiter) {
		// With a pipe delimiter, "a|b" becomes "\"a|b\"" and "\"x" becomes "\"\"\"x\""; a field
		// with a quote only in the middle is left as it is.
		if(field.contains(delimiter) || field.startsWith("\""))
			return "\"" + field.replace("\"", "\"\"") + "\"";
		return field;
	}

	/**
	 * Splits a line at the delimiter, keeping trailing empty fields, so that even a line of
	 * delimiters alone gives a first field. A field that quoteField quoted is joined back and
	 * unquoted; any other quote is kept as text.
	 */
	private static String[] splitFields(String line, String delimiterRegex, String delimiter) {
		// A limit of -1 keeps trailing empty fields, so "a||" gives three fields: "a", "" and "".
		List<String> fields = new ArrayList<String>(Arrays.asList(line.split(delimiterRegex, -1)));
		for(int i = 0; i < fields.size(); i++) {
			// For a field that starts with a quote, following pieces are added one at a time until
			// the joined text is a complete quoted token; if none completes, the field keeps its
			// quote as plain text.
			for(int j = i; fields.get(i).startsWith("\"") && j < fields.size(); j++) {
				String quoted = String.join(delimiter, fields.subList(i, j + 1));
				// The text must be one opening quote, then only non-quote characters or doubled
				// quotes, then one closing quote.
				if(quoted.matches("\"(?:[^\"]|\"\")*\"")) {
					fields.subList(i + 1, j + 1).clear();
					// For example, the pieces "\"a" and "b\"" join to "\"a|b\"", which collapses
					// into the single field "a|b".
					fields.set(i, quoted.substring(1, quoted.length() - 1).replace("\"\"", "\""));
					break;
				}
			}
		}
		return fields.toArray(new String[0]);
	}

	/**
	 * The success table comes first and the failure table follows, with rows such as "x.csv:
	 * Delimiter not supported" in HashMap order.
	 */
	private String formatImportOutput(List<String> successImportList, Map<String, String> failedImportMap) throws CliException {
		String status="";
		ASCIITableGenerator tableGenerator= new ASCIITableGenerator();
		if(successImportList.size()>0){
			status+=tableGenerator.generateTable("Successful Imports", successImportList);
		}
		if(!failedImportMap.isEmpty()){
			List<String> failedImportList = failedImportMap.entrySet()
					.stream()
					.map(x->x.getKey()+": "+x.getValue())
					.collect(Collectors.toList());
			status+=tableGenerator.generateTable("Failed Imports", failedImportList);
		}
		return status;
	}

	private void createGlossaryEntity(GlossaryEntity glossaryEntity) throws JSONException, JsonProcessingException, CliException {
		// Jackson serializes the entity to JSON for the post, and the response body is not used.
		context.getConnection().post(
				GLOSSARY_CONFIGURATION_SERVICE_URL+"/import",
				new ObjectMapper().writeValueAsString(glossaryEntity),
				MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE);

	}
}
