/*
 * Searches a log file for lines that start with a "yyyy-MM-dd HH:mm:ss" timestamp, contain an
 * optional search string and fall within an optional start/end range, collecting them up to a
 * match limit. The public inspect resolves the file from the request's log type, opens it and
 * hands the reader to the overload. Any exception becomes an unsuccessful result with no entries.
 */
package com.norsator.symmetric.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogInspectorHelper {

    private static final Logger log = LoggerFactory.getLogger(LogInspectorHelper.class);

    public static LogInspectorResult inspect(LogInspectorRequest request) {
        // Only the WRAPPER type maps to a path; any other type yields null, so constructing the
        // FileReader throws inside the try and the method returns the failure result.
        String logFilePath = getLogFilePath(request.getLogType());
        try (BufferedReader logFileReader = new BufferedReader(new FileReader(logFilePath))) {
            return inspect(request, logFileReader);
        } catch (Exception e) {
            log.warn("Failed to inspect the {} file because: {} {}", logFilePath, e.getClass().getName(), e.getMessage() == null ? "" : ": " + e.getMessage());
            return new LogInspectorResult(request, false, 0, new ArrayList<>(), null);
        }
    }    
    
    protected static LogInspectorResult inspect(LogInspectorRequest request, BufferedReader logFileReader) throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Bounds are formatted with the same fixed-width pattern as the line prefix, so plain
        // string comparison orders them chronologically.
        String startDate = request.getStartDate() != null ? dateFormat.format(request.getStartDate()) : null;
        String endDate = request.getEndDate() != null ? dateFormat.format(request.getEndDate()) : null;        
        String searchString = request.getSearchString();
        long limitMatches = request.getLimitMatches();
        List<String> entries = new ArrayList<>();
        String latestMatchString = null;
        String line = null;
        while ((line = logFileReader.readLine()) != null) {
            // A line is considered only if the search string is empty or contained in it, and the
            // line is at least 20 characters long, enough to hold the 19-character timestamp.
            if (!(!StringUtils.isEmpty(searchString) && !line.contains(searchString)) && line.length() >= 20) {
                // We enforce that the line must begin with a date-time here, and only parse the date-time portion of this, instead of entire line.
                String dateString = line.substring(0, 19);
                try {
                    dateFormat.parse(dateString);
                } catch (ParseException e) {
                    continue;
                }
                // Both bounds are inclusive, so a line stamped exactly at the start or end bound
                // is kept.
                if (!((startDate != null && dateString.compareTo(startDate) < 0) || (endDate != null && dateString.compareTo(endDate) > 0))) {
                    entries.add(line);
                    if (latestMatchString == null || dateString.compareTo(latestMatchString) > 0) {
                        latestMatchString = dateString;
                    }
                    // The check runs right after an add, so a limit of 0 or less never matches and
                    // every qualifying line is collected.
                    if (entries.size() == limitMatches) {
                        break;
                    }
    
                }
            }
        }
        return new LogInspectorResult(request, true, entries.size(), entries, latestMatchString);
    }
    
    public static String getLogFilePath(LogInspectorRequest.LogType logType) {
        switch(logType) {
            case WRAPPER : 
                return "logs/wrapper.log";
            default:
                return null;
        }
    }
    
}
