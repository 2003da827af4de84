package com.renvilia.ops.job.config;

import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.GlobalJobConfigBean;
import com.renvilia.ops.bean.JobConfigurationBean;
import com.renvilia.ops.bean.JobHistoryConfigBean;
import com.renvilia.ops.job.ConfigGeneratingJob;
import com.renvilia.ops.job.ConfigGeneratingJob.GeneratedParameter;
import com.renvilia.ops.job.ConfigValidatingJob;
import com.renvilia.ops.job.SchedulableJob;
import com.renvilia.ops.job.param.Configuration;
import com.renvilia.ops.job.param.DefinedParameter;
import com.renvilia.ops.job.param.JobMetadata;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.job.param.Parameter;
import com.renvilia.ops.job.param.TypeUtil;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.suite.action.ValidationException;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class which deals with the configuration for a particular job execution.
 * Specifically, it handles the parameters defined via the {@link Parameter} annotations on the
 * job class, as well as the parameters saved to specific execution records.
 * Provides an API to get the values of parameters by name.
 */
public class JobConfig {

    public static final String GLOBAL_SUBSTITUTIONS_PARAM_NAME = "useGlobalSubstitutions";

    private static final String GLOBAL_PARAM_USAGE_SUFFIX = " Values were loaded from global parameter(s): %s.";
    private static final Logger LOGGER = Logger.get();

    /**
     * The values keyed by name.
     * Each value is a typed Object (String, Boolean etc.)
     */
    private Map<String, List<Object>> mValues = new HashMap<String, List<Object>>();
    /**
     * stores global parameter names keyed by job parameter name
     */
    private Map<String, List<String>> mGlobalNames = new HashMap<>();

    /**
     * Defines how job parameters are validated upon calling setConfigs methods.
     * ON_SAVE - missing runtime required parameters are not reported
     * ON_SUBMISSION - missing runtime required parameters are reported
     * BEFORE_EXECUTE - missing runtime required parameters are reported; parameter definitions are built for execution
     */
    public enum ParameterValidation {
        ON_SAVE,
        ON_SUBMISSION,
        BEFORE_EXECUTE
    }

    /**
     * Initializes this JobConfig from the passed-in configuration beans as well as the
     * {@link Parameter} configuration for the executed job.
     *
     * @param configBeans        the configuration beans from the database
     * @param historyConfigBeans the history config beans from database
     * @param job                the job - Parameters will be derived from {@link Parameter} annotations
     * @throws ParameterException     if there was an error with validation
     * @throws DBException            if there was an error checking for global parameter substitutions
     * @throws ValidationException if there was a validation error
     */
    public void setConfigsForExecution(List<JobConfigurationBean> configBeans, List<JobHistoryConfigBean> historyConfigBeans, SchedulableJob job) throws ParameterException, DBException, ValidationException {
        setConfigs(configBeans, historyConfigBeans, job, ParameterValidation.BEFORE_EXECUTE);
    }

    /**
     * Initializes this JobConfig from the passed-in configuration beans as well as the
     * {@link Parameter} configuration for the executed job.
     *
     * @param configBeans        the configuration beans from the database
     * @param historyConfigBeans the history config beans from database
     * @param job                the job - Parameters will be derived from {@link Parameter} annotations
     * @param validationMode     the value of the ValidationMode specific to this job config
     * @throws ParameterException     if there was an error with validation
     * @throws DBException            if there was an error checking for global parameter substitutions
     * @throws ValidationException if there was a validation error
     */
    public void setConfigsForMetadata(List<JobConfigurationBean> configBeans, List<JobHistoryConfigBean> historyConfigBeans, SchedulableJob job, ParameterValidation validationMode) throws ParameterException, DBException, ValidationException {
        setConfigs(configBeans, historyConfigBeans, job, validationMode);
    }


    private void setConfigs(List<JobConfigurationBean> configBeans, List<JobHistoryConfigBean> historyConfigBeans, SchedulableJob job, ParameterValidation validationMode) throws ParameterException, DBException, ValidationException {
        // get the parameter definitions from the job class hierarchy
        Map<String, DefinedParameter> paramDefs = getParamDefs(job.getClass(), ParameterValidation.BEFORE_EXECUTE.equals(validationMode));
        setConfigsFromParams(configBeans, historyConfigBeans, job, paramDefs, validationMode);

        // let the job validate its own configuration
        if (job instanceof ConfigValidatingJob) {
            ((ConfigValidatingJob) job).validateConfig(this);
        }
    }

    /**
     * Initializes this JobConfig from the passed-in configuration beans as well as the
     * {@link Parameter} configuration for the executed job.
     *
     * @param configBeans        the configuration beans from the database
     * @param historyConfigBeans the history config beans from database
     * @param metadata           the metadata - Parameters will be derived from the metadata
     * @param validationMode     the validation mode
     * @throws ParameterException if there was an error with validation
     * @throws DBException        if there was an error checking for global parameter substitutions
     */
    public void setConfigsForMetadata(List<JobConfigurationBean> configBeans, List<JobHistoryConfigBean> historyConfigBeans, JobMetadata metadata, ParameterValidation validationMode) throws ParameterException, DBException {
        setConfigsFromParams(configBeans, historyConfigBeans, null, metadata.getParameters(), validationMode);
    }

    private void setConfigsFromParams(List<JobConfigurationBean> configBeans, List<JobHistoryConfigBean> historyConfigBeans, SchedulableJob job, Map<String, DefinedParameter> paramDefs, ParameterValidation validationMode) throws ParameterException, DBException {
        boolean useGlobalSubstitutions = false;
        // Global beans are loaded lazily and passed through every processGlobalParameters call, so
        // the database is queried at most once per setConfigs call.
        List<GlobalJobConfigBean> globalConfigs = null;

        //first read the job configuration beans
        useGlobalSubstitutions = useGlobalSubsitutions();
        for (JobConfigurationBean c : configBeans) {
            // When substitutions are on, matchesGlobalParameter is always true, so every bean goes
            // through processGlobalParameters, even one whose value holds no token.
            if (matchesGlobalParameter(c.getParameterName(), c.getValue(), useGlobalSubstitutions)) {
                globalConfigs = processGlobalParameters(c.getParameterName(), c.getValue(), c.getParameterType(), useGlobalSubstitutions, globalConfigs);
            } else {
                addValue(c.getParameterName(), c.getValue(), c.getParameterType());
            }
        }

        //now read the history configuration beans
        //but first remove any cached configs from names that are in the historyConfigBeans collection
        for (JobHistoryConfigBean c : historyConfigBeans) {
            mValues.remove(c.getParameterName());
            // The global references recorded for a replaced name are dropped as well, so
            // validation messages don't name globals the history row no longer uses.
            mGlobalNames.remove(c.getParameterName());
        }
        for (JobHistoryConfigBean c : historyConfigBeans) {
            if (matchesGlobalParameter(c.getParameterName(), c.getValue(), useGlobalSubstitutions)) {
                globalConfigs = processGlobalParameters(c.getParameterName(), c.getValue(), c.getParameterType(), useGlobalSubstitutions, globalConfigs);
            } else {
                addValue(c.getParameterName(), c.getValue(), c.getParameterType());
            }
        }

        // Only a ConfigGeneratingJob reaches this step, so the metadata overload (job is null)
        // never adds generated values. getExtraJobParameters sees this config after job and
        // history values are loaded, but before defaults are added. A null list is allowed and
        // adds nothing.
        if (job instanceof ConfigGeneratingJob) {
            ConfigGeneratingJob configGeneratingJob = (ConfigGeneratingJob) job;
            List<JobParameter> extraParams = configGeneratingJob.getExtraJobParameters(this);
            if (extraParams != null) {
                for (JobParameter param : extraParams) {
                    if (matchesGlobalParameter(param.getName(), param.getValue(), useGlobalSubstitutions)) {
                        globalConfigs = processGlobalParameters(param.getName(), param.getValue(), param.getType().getBackingType().getName(), useGlobalSubstitutions, globalConfigs);
                    } else {
                        addValue(param.getName(), param.getValue(), param.getType().getBackingType().getName());
                    }
                }
            }
        }

        // Defaults go in after job, history and generated values, so any explicit value wins over
        // a default.
        addDefaults(paramDefs);

        LOGGER.debug("Parameters before validation are: " + paramDefs);
        // Validation runs on the merged result, so a history or generated value can fix or break
        // what the job-level beans alone would give.
        validate(paramDefs, validationMode);
    }

    private List<GlobalJobConfigBean> processGlobalParameters(String paramName, String paramValue, String type, boolean useGlobalSubstitutions, List<GlobalJobConfigBean> globalConfigs) throws ParameterException, DBException {
        // A null name, value or type makes this call add nothing. With substitutions on, a null
        // value is therefore dropped, while with them off the same bean goes straight to addValue.
        if (paramName != null && paramValue != null && type != null) {
            // Substitution mode replaces tokens inside the value and keeps one value per bean. The
            // other branch replaces the whole value with every global row of that name.
            if (useGlobalSubstitutions) {
                // Attempting to search for substitutions in the paramValue string 
                Set<String> tokenMatches = findGlobalTokens(paramValue);
                Set<String> names = new LinkedHashSet<String>();
                String finalValue = paramValue;
                if (!tokenMatches.isEmpty()) {
                    if (globalConfigs == null) {
                        globalConfigs = loadGlobalConfig();
                    }
                    // Substitution uses only one global row per name, unlike whole-value mode,
                    // which adds all rows of the name.
                    Map<String, GlobalJobConfigBean> map = buildGlobalMap(globalConfigs);

                    for (String token : tokenMatches) {
                        // The regex guarantees that each token starts and ends with the tokens, so
                        // stripping their lengths leaves the non-empty global name.
                        String globalName = token.substring(Constant.getGlobalParamStartToken().length(),
                                token.length() - Constant.getGlobalParamEndToken().length());
                        names.add(globalName);
                        GlobalJobConfigBean bean = map.get(globalName);
                        if (bean == null) {
                            throw new ParameterException(String.format(
                                    "Parameter [%s] references global parameter [%s] which does not exist. Please create the global parameter first.",
                                    paramName, globalName));
                        }
                        // String.replace replaces every occurrence, and tokens are already
                        // de-duplicated, so a token repeated in the value is handled once.
                        finalValue = finalValue.replace(token, bean.getValue());
                    }
                    LOGGER.debug(String.format("Job parameter value [%s] with name [%s] was populated with global parameter substitutions with the result [%s].", paramValue, paramName, finalValue));
                }
                try {
                    addValue(paramName, finalValue, type);
                } catch (ParameterException ex) {
                    // With no tokens the value was used as given, so the original error passes
                    // through unchanged. Otherwise the message is extended with the referenced
                    // global names.
                    if (tokenMatches.isEmpty()) {
                        throw ex;
                    } else {
                        throw new ParameterException(ex.getMessage()
                                + buildGlobalUsageName(paramName, names), ex);
                    }
                }
            } else {
                // matchesGlobalParameter already checked that the value starts and ends with the
                // tokens and has at least one character between them.
                String globalName = paramValue.substring(Constant.getGlobalParamStartToken().length(),
                        paramValue.length() - Constant.getGlobalParamEndToken().length());
                // mGlobalNames keeps track of all the global parameters that are currently matched for this job parameter name
                List<String> list = mGlobalNames.get(paramName);
                // A global name is expanded at most once per job parameter name. A repeat
                // reference, for example from a second bean, is only logged, so its values are not
                // added twice.
                boolean uniqueAddition = list == null || !list.contains(globalName);
                if (uniqueAddition) {
                    if (list == null) {
                        list = new ArrayList<String>();
                    }
                    list.add(globalName);
                    mGlobalNames.put(paramName, list);
                    LOGGER.debug(String.format("Found job parameter value [%s] for name [%s] which references a global parameter.", paramValue, paramName));
                    if (globalConfigs == null) {
                        globalConfigs = loadGlobalConfig();
                    }

                    // Every global row with this exact, case-sensitive name contributes one value,
                    // so one reference can give a multi-valued parameter.
                    List<GlobalJobConfigBean> matches = removeGlobalMatches(globalConfigs, globalName);
                    LOGGER.debug("Job parameter value [" + paramValue + "] matched [" + matches.size() + "] configured global parameters values.");
                    if (matches.isEmpty()) {
                        throw new ParameterException(String.format(
                                "Parameter [%s] references global parameter [%s] which does not exist. Please create the global parameter first.",
                                paramName, globalName));
                    }
                    for (GlobalJobConfigBean gc : matches) {
                        try {
                            addValue(paramName, gc.getValue(), type);
                        } catch (ParameterException ex) {
                            // The message suffix lists every global name recorded so far for this
                            // parameter, not only the one that failed.
                            throw new ParameterException(ex.getMessage()
                                    + buildGlobalUsageName(paramName, mGlobalNames.get(paramName)), ex);
                        }
                    }
                } else {
                    LOGGER.debug(String.format("Found job parameter value [%s] for name [%s] which references a global parameter, but was already matched for this name and will be skipped.", paramValue, paramName));
                }
            }
        }
        return globalConfigs;
    }

    private Map<String, GlobalJobConfigBean> buildGlobalMap(List<GlobalJobConfigBean> globalConfigs) {
        Map<String, GlobalJobConfigBean> map = new HashMap<>();
        for (GlobalJobConfigBean g : globalConfigs) {
            // The first bean per name wins. loadGlobalConfig sorts by name and then by ascending
            // id, so this is the lowest id among rows with that exact name. The map lookup is
            // case-sensitive.
            if (!map.containsKey(g.getParameterName())) {
                map.put(g.getParameterName(), g);
            }
        }
        return map;
    }

    // finds substitutions
    private Set<String> findGlobalTokens(String paramValue) {
        // removes duplicates
        Set<Character> chars = new LinkedHashSet<Character>();
        String all = Constant.getGlobalParamStartToken() + Constant.getGlobalParamEndToken();

        // Every character of both tokens is barred from the token body. With nested start tokens,
        // a match therefore takes the innermost pair, and a match never spans another token.
        for (char c : all.toCharArray()) {
            chars.add(c);
        }

        String extraEscapes = "";
        for (Character c : chars) {
            // Each character is quoted on its own so that characters with a regex meaning stay
            // literal inside the character class.
            extraEscapes += Pattern.quote((new String(new char[]{c})));
        }

        // lazily match anything that is not a new line or one of the start/end tokens
        String regex = Pattern.quote(Constant.getGlobalParamStartToken()) + "[^\\r\\n" + extraEscapes + "]+?"
                + Pattern.quote(Constant.getGlobalParamEndToken());
        // The body may not cross a line break and needs at least one character, so an empty token
        // pair is never matched.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(paramValue);
        Set<String> tokens = new LinkedHashSet<String>();

        // Matches come back in order of appearance. The LinkedHashSet drops repeats of the same
        // token.
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        return tokens;
    }

    // builds the usage name so we know where the global parameter usages came from
    private String buildGlobalUsageName(String paramName, Collection<String> coll) {
        if (coll == null) {
            coll = Collections.emptyList();
        }
        // A null collection is shown as "[]". Names a and b give " Values were loaded from global
        // parameter(s): [a, b]."
        return String.format(GLOBAL_PARAM_USAGE_SUFFIX, coll.toString());
    }

    /**
     * Loads the configured global job configs
     */
    protected List<GlobalJobConfigBean> loadGlobalConfig() throws DBException {
        List<GlobalJobConfigBean> globalConfigs;
        // This ordering decides which row buildGlobalMap keeps and the order in which whole-value
        // mode adds values.
        globalConfigs = GlobalJobConfigBean.getAllGlobalJobConfigBeanRows(
                GlobalJobConfigBean.Columns.PARAMETER_NAME.ascCI(),
                GlobalJobConfigBean.Columns.GLOBAL_JOB_CONFIG_ID.asc());
        return globalConfigs;
    }

    /**
     * Collects the global configs matching the globalName.
     */
    private List<GlobalJobConfigBean> removeGlobalMatches(List<GlobalJobConfigBean> globalConfigs, String globalName) {
        // globalConfigs is only read and is not modified. Matches are returned in list order.
        List<GlobalJobConfigBean> matches = new ArrayList<GlobalJobConfigBean>();
        Iterator<GlobalJobConfigBean> iter = globalConfigs.iterator();
        while (iter.hasNext()) {
            GlobalJobConfigBean gc = iter.next();
            if (globalName.equals(gc.getParameterName())) {
                matches.add(gc);
            }
        }
        return matches;
    }

    private boolean matchesGlobalParameter(String name, String value, boolean useGlobalSubstitutions) {
        if (useGlobalSubstitutions) {
            return true;
        }

        String startToken = Constant.getGlobalParamStartToken();
        String endToken = Constant.getGlobalParamEndToken();
        // The value must be longer than both tokens together. For example, tokens of lengths 2 and
        // 1 give a cutoff of 3, so a value needs at least 4 characters, leaving a name of at least
        // one character.
        int lengthCutoff = startToken.length() + endToken.length();

        boolean matches = value != null && value.length() > lengthCutoff && value.startsWith(startToken)
                && value.endsWith(endToken);
        return matches;
    }

    private boolean useGlobalSubsitutions() throws ParameterException {
        // Missing setting means false, so whole-value global references are the default behaviour.
        return Parameters.get().getSingle(Boolean.class, GLOBAL_SUBSTITUTIONS_PARAM_NAME, Boolean.FALSE);
    }

    /**
     * Used for validating global configs. Checks that the values supplied for each name have a consistent type.
     *
     * @param globalConfigs the global configs
     * @throws ParameterException if validation fails
     */
    public void validateGlobalConfigs(List<GlobalJobConfigBean> globalConfigs) throws ParameterException {
        for (GlobalJobConfigBean c : globalConfigs) {
            addValue(c.getParameterName(), c.getValue(), c.getParameterType());
        }
        // With no definitions, validate only checks that each name has one consistent type. Values
        // collect in this instance until reset is called.
        validate(Collections.<String, DefinedParameter> emptyMap(), ParameterValidation.ON_SAVE);
    }

    /**
     * Clears all values held by this config.
     */
    public void reset() {
        mValues.clear();
        mGlobalNames.clear();
    }

    //adds defaults to the config for parameters that don't have values
    private void addDefaults(Map<String, DefinedParameter> paramDefs) throws ParameterException {
        for (Entry<String, DefinedParameter> entry : paramDefs.entrySet()) {
            List<Object> vals = mValues.get(entry.getKey());
            DefinedParameter def = entry.getValue();
            // Only required parameters get defaults here. A value list holding only nulls counts
            // as empty, and an empty default adds nothing.
            if (def.isRequired() && !hasValues(vals) && !StringUtil.isEmpty(def.getDefaultValue())) {
                addValue(def.getName(), def.getDefaultValue(), def.getType().getBackingType().getName());
            }
        }
    }

    /**
     * Retrieves the collection of {@link DefinedParameter}s from the class based on {@link Parameter} annotations.
     *
     * @param cl        the class
     * @param onExecute if this is on execute, this will be true
     * @return the collection, may be empty, never null
     */
    public static Map<String, DefinedParameter> getParamDefs(Class<?> cl, boolean onExecute) throws ParameterException {
        HashMap<String, DefinedParameter> paramMap = new HashMap<String, DefinedParameter>();
        HashSet<String> keysToRemove = new HashSet<>();

        // The walk goes from the job class up toward Object. Since collectParams keeps names
        // already present, a subclass definition hides a superclass definition of the same name.
        while (cl != Object.class) {
            Configuration conf = collectParams(cl, paramMap, onExecute);
            removeGeneratedParameter(cl, keysToRemove);
            // The replacing class's own parameters are kept, but its superclasses are not visited.
            if (conf != null && conf.replaceInherited()) {
                break;
            } else {
                cl = cl.getSuperclass();
            }
        }

        // Generated names are removed only after the whole walk, so a generated name is dropped
        // even when a superclass declares it as a known parameter.
        for (String keyToRemove : keysToRemove) {
            paramMap.remove(keyToRemove);
        }

        return paramMap;
    }

    private static void removeGeneratedParameter(Class<?> cl, HashSet<String> keysToRemove) {
        if (ConfigGeneratingJob.class.isAssignableFrom(cl)) {
            try {
                // getMethod finds the public method, including an inherited one. Any reflection
                // failure is only logged, and the generated names for that class are then kept.
                Method method = cl.getMethod("getExtraJobParameters", JobConfig.class);
                GeneratedParameter genParam = method.getAnnotation(GeneratedParameter.class);
                if (genParam != null) {
                    String[] names = genParam.names();
                    for (String name : names) {
                        keysToRemove.add(name);
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("Error removing generated parameter", e);
            }
        }

    }

    /**
     * beforeExecute is true only for BEFORE_EXECUTE, where definitions are built for execution.
     */
    private static Configuration collectParams(Class<?> cl, HashMap<String, DefinedParameter> map, boolean beforeExecute) throws ParameterException {
        Configuration config = cl.getAnnotation(Configuration.class);
        if (config != null) {
            for (Parameter param : config.knownParameters()) {
                if (!map.containsKey(param.name())) {
                    map.put(param.name(), new DefinedParameter(param, beforeExecute));
                }
            }
        }
        return config;
    }

    //validates that the values given match the parameter definitions ("defs")
    private void validate(Map<String, DefinedParameter> paramDefs, ParameterValidation validationMode) throws ParameterException {
        List<String> messages = new ArrayList<String>();

        //first, check that all definite parameters are present, have the right numbers of values, and that they have values whose types correspond to the defined types
        for (Entry<String, DefinedParameter> entry : paramDefs.entrySet()) {
            boolean isGlobal = mGlobalNames.containsKey(entry.getKey());
            String globalUsageMessage = buildGlobalUsageName(entry.getKey(), mGlobalNames.get(entry.getKey()));
            List<Object> vals = mValues.get(entry.getKey());
            DefinedParameter def = entry.getValue();
            // A missing required value always reports. A missing runtime-required value is not
            // reported on save. Either way, the remaining checks are skipped for that name.
            if ((def.isRequired() || def.isRequiredAtRuntime()) && !hasValues(vals)) {
                if (def.isRequired()) {
                    // append the global usage message if the parameter came from global parameters
                    messages.add("Missing required value for parameter '" + def.getName() + "'."
                            + (isGlobal ? globalUsageMessage : ""));
                } else {
                    if (!ParameterValidation.ON_SAVE.equals(validationMode)) {
                        messages.add("Missing runtime required value for parameter '" + def.getName() + "'."
                                + (isGlobal ? globalUsageMessage : ""));
                    }
                }
                continue;
            }
            // The count includes null entries, and the type checks are skipped once this fails.
            if (vals != null && vals.size() > 1 && !def.isAllowMultiple()) {
                messages.add("Multiple values (" + vals.size() + ") not allowed for parameter '" + def.getName() + "'."
                        + (isGlobal ? globalUsageMessage : ""));
                continue;
            }
            if (vals != null) {
                for (Object object : vals) {
                    if (object == null) {
                        continue;
                    }
                    Class<?> backingType = def.getType().getBackingType();
                    if (!backingType.isAssignableFrom(object.getClass())) {
                        messages.add("Found type " + object.getClass().getName() + " for parameter '"
                                + def.getName() + "' which is defined as " + backingType.getName() + "."
                                + (isGlobal ? globalUsageMessage : ""));
                    }
                    // Valid values are compared with toString of the typed value. For example,
                    // Integer 5 must match "5".
                    if (def.getValidValues() != null && !def.getValidValues().contains(object.toString())) {
                        messages.add("Supplied value '" + object + "' for parameter '" + def.getName() + "' does not"
                                + " match one of the defined valid values: " + def.getValidValues());
                    }
                }
            }
        }
        //now check that all values provided for each name have the same type.
        for (Entry<String, List<Object>> entry : mValues.entrySet()) {
            boolean isGlobal = mGlobalNames.containsKey(entry.getKey());
            String globalUsageMessage = buildGlobalUsageName(entry.getKey(), mGlobalNames.get(entry.getKey()));
            Set<String> classes = findClasses(entry.getValue());
            if (classes.size() > 1) {
                messages.add("Multiple data types found for parameter " + entry.getKey() + ": " + classes + "."
                        + (isGlobal ? globalUsageMessage : ""));
            }
        }

        // All problems are collected and thrown together, one message per line, so the caller sees
        // every failure at once.
        if (!messages.isEmpty()) {
            throw new ParameterException(StringUtil.join(messages, "\n"));
        }
    }

    private Set<String> findClasses(List<Object> value) {
        Set<String> set = new LinkedHashSet<String>();
        for (Object object : value) {
            if (object != null) {
                set.add(object.getClass().getName());
            }
        }
        return set;
    }

    private boolean hasValues(List<Object> vals) {
        if (vals == null) {
            return false;
        }
        // Duplicates and nulls are dropped. Only a non-null value counts.
        Set<Object> set = new HashSet<Object>(vals);
        set.remove(null);
        return !set.isEmpty();
    }

    /**
     * Adds a value to this config
     *
     * @param name  the name of the parameter
     * @param value the string value, which will be converted to the appropriate object
     * @param type  the type name of the value
     * @throws ParameterException if the type was wrong
     */
    protected void addValue(String name, String value, String type) throws ParameterException {
        // Conversion happens before the list is created, so a value that fails to convert leaves
        // no empty entry behind. Because of this, every stored list has at least one element.
        Object val = TypeUtil.getTypedValue(name, value, type);
        List<Object> list = mValues.get(name);
        if (list == null) {
            list = new ArrayList<Object>();
            mValues.put(name, list);
        }
        list.add(val);
    }

    /**
     * Gets all the raw (parsed, typed) values for this job.
     *
     * @return all the raw values in this config
     */
    public Map<String, List<Object>> getRawValues() {
        // The map is a read-only view, but the lists inside it are the live lists of this config.
        return Collections.unmodifiableMap(mValues);
    }

    /**
     * Returns a named String value.
     *
     * @param name the name
     * @return the string, null if it was not found
     * @throws ParameterException if there were multiple values for this name
     */
    public String getString(String name) throws ParameterException {
        return (String) getSingle(name);
    }

    /**
     * Returns a named Integer value.
     *
     * @param name the name
     * @return the Integer, null if it was not found
     * @throws ParameterException if there were multiple values for this name
     */
    public Integer getInt(String name) throws ParameterException {
        return (Integer) getSingle(name);
    }

    /**
     * Returns a named Long value.
     *
     * @param name the name
     * @return the Long, null if it was not found
     * @throws ParameterException if there were multiple values for this name
     */
    public Long getLong(String name) throws ParameterException {
        return (Long) getSingle(name);
    }

    /**
     * Returns a named BigDecimal value.
     *
     * @param name the name
     * @return the BigDecimal, null if it was not found
     * @throws ParameterException if there were multiple values for this name
     */
    public BigDecimal getDecimal(String name) throws ParameterException {
        return (BigDecimal) getSingle(name);
    }

    /**
     * Returns a named Boolean value.
     *
     * @param name the name
     * @return the Boolean, null if it was not found
     * @throws ParameterException if there were multiple values for this name
     */
    public Boolean getBoolean(String name) throws ParameterException {
        return (Boolean) getSingle(name);
    }

    /**
     * Returns a named Class value.
     *
     * @param name the name
     * @return the Class, null if it was not found
     * @throws ParameterException if there were multiple values for this name
     */
    public Class<?> getClass(String name) throws ParameterException {
        return (Class) getSingle(name);
    }

    /**
     * An absent name gives null, one value gives that value (which may itself be null), and more
     * than one value throws. The typed getters then cast, so a value of another type fails with a
     * ClassCastException.
     */
    private Object getSingle(String name) throws ParameterException {
        List<Object> list = mValues.get(name);
        if (list == null) {
            return null;
        }
        if (list.size() > 1) {
            throw new ParameterException("Multiple values " + list + " found for parameter '" + name + "'.");
        }
        return list.get(0);
    }

    /**
     * Returns a named Class multiple value.
     *
     * @param name the name
     * @return the List of Classes, never null
     * @throws ParameterException if there were wrong types
     */
    public List<Class> getClassList(String name) throws ParameterException {
        return getMultiple(Class.class, name);
    }

    /**
     * Returns a named String multiple value.
     *
     * @param name the name
     * @return the List of Strings, never null
     * @throws ParameterException if there were wrong types
     */
    public List<String> getStringList(String name) throws ParameterException {
        return getMultiple(String.class, name);
    }

    /**
     * Returns a named Integer multiple value.
     *
     * @param name the name
     * @return the List of Integers, never null
     * @throws ParameterException if there were wrong types
     */
    public List<Integer> getIntList(String name) throws ParameterException {
        return getMultiple(Integer.class, name);
    }

    /**
     * Returns a named Long multiple value.
     *
     * @param name the name
     * @return the List of Longs, never null
     * @throws ParameterException if there were wrong types
     */
    public List<Long> getLongList(String name) throws ParameterException {
        return getMultiple(Long.class, name);
    }

    /**
     * Returns a named BigDecimal multiple value.
     *
     * @param name the name
     * @return the List of BigDecimals, never null
     * @throws ParameterException if there were wrong types
     */
    public List<BigDecimal> getDecimalList(String name) throws ParameterException {
        return getMultiple(BigDecimal.class, name);
    }

    /**
     * Returns a named Boolean multiple value.
     *
     * @param name the name
     * @return the List of Booleans, never null
     * @throws ParameterException if there were wrong types
     */
    public List<Boolean> getBooleanList(String name) throws ParameterException {
        return getMultiple(Boolean.class, name);
    }

    private <T> List<T> getMultiple(Class<T> cl, String name) throws ParameterException {
        List<Object> list = mValues.get(name);
        if (list == null) {
            // An absent name gives an empty immutable list. Otherwise a new list is built, and the
            // first value of the wrong type throws.
            return Collections.emptyList();
        }
        List<T> retVal = new ArrayList<T>();
        for (Object o : list) {
            if (cl.isAssignableFrom(o.getClass())) {
                retVal.add(cl.cast(o));
            } else {
                throw new ParameterException("Attempted to retrieve type " + cl.getName() + " for parameter " + name + " with type " + o.getClass() + ".");
            }
        }
        return retVal;
    }

}
