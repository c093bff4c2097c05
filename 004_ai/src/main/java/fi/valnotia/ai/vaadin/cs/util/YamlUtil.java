/*
 * Reads and writes objects as YAML with Jackson, either to files or to strings. Each method builds
 * its own YAMLMapper with line splitting turned off, so long scalar values stay on one line, and
 * no mapper is shared between calls. loadOrCreate joins the file paths: it loads an existing file,
 * or else creates a default instance through the class's no-argument constructor and saves it, so
 * the file exists for the next call.
 */
package fi.valnotia.ai.vaadin.cs.util;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.dataformat.yaml.YAMLFactory;
import tools.jackson.dataformat.yaml.YAMLMapper;
import tools.jackson.dataformat.yaml.YAMLWriteFeature;

public class YamlUtil {

    private static final Logger LOG = LoggerFactory.getLogger(YamlUtil.class);

    public static <T> T load(File yamlFile, Class<T> clazz) throws JacksonException {
        try {
            YAMLMapper mapper = new YAMLMapper(YAMLFactory.builder().disable(YAMLWriteFeature.SPLIT_LINES).build());
            return mapper.readValue(yamlFile, clazz);
        } catch (Exception e) {
            LOG.error("Error loading yaml: {}", yamlFile.getAbsolutePath());
            // Only the file path is logged, then the same exception is rethrown unchanged to the
            // caller.
            throw e;
        }
    }

    public static <T> T loadOrCreate(File yamlFile, Class<T> clazz) throws JacksonException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        if (yamlFile.exists()) {
            return load(yamlFile, clazz);
        }
        var object = clazz.getDeclaredConstructor().newInstance();
        save(object, yamlFile);
        return object;
    }

    public static <T> void save(T object, File yamlFile) throws JacksonException {
        LOG.info("Saving to yaml {}", yamlFile.getAbsolutePath());
        File parentDir = yamlFile.getParentFile();
        // Missing parent directories are created first so that writeValue can create the file in a
        // directory that does not exist yet.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        YAMLMapper mapper = new YAMLMapper(YAMLFactory.builder().disable(YAMLWriteFeature.SPLIT_LINES).build());
        mapper.writeValue(yamlFile, object);
    }

    public static <T> String toYaml(T object) throws JacksonException {
        YAMLMapper mapper = new YAMLMapper(YAMLFactory.builder().disable(YAMLWriteFeature.SPLIT_LINES).build());
        return mapper.writeValueAsString(object);
    }

    public static <T> T fromYaml(String yaml, Class<T> clazz) throws JacksonException {
        YAMLMapper mapper = new YAMLMapper(YAMLFactory.builder().disable(YAMLWriteFeature.SPLIT_LINES).build());
        return mapper.readValue(yaml, clazz);
    }

}
