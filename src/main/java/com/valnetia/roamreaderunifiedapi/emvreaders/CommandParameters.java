/*
 * Keeps a static table from each EMV command to its inputs, in the order they go on the wire. The
 * static block fills it once through add. getMappings hands out the ordered set for a command.
 * findMissingParameter walks that set to name the first mandatory input the caller's map lacks, or
 * returns Parameter.Command when the map names no command.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The inputs each EMV command takes from the caller's map, in the order they go on the wire.
 * Only these are sent; the mandatory ones must be present.
 */
class CommandParameters {

    /**
     * Keyed by command through an EnumMap. Each value is a LinkedHashSet, so iteration follows
     * insertion order, which is the wire order.
     */
    private static final Map<Command, Set<ParameterMapping>> MAPPINGS = new EnumMap<Command, Set<ParameterMapping>>(Command.class);

    static {
        // Each command's mandatory inputs are added before its optional ones, so they come first
        // on the wire, and Parameter.Command heads every list.
        add(Command.EMVStartTransaction, true, Parameter.Command, Parameter.TransactionType,
                Parameter.AmountAuthorizedNumeric, Parameter.TransactionCurrencyCode, Parameter.TransactionDate);
        add(Command.EMVStartTransaction, false, Parameter.AmountAuthorizedBinary, Parameter.AmountOtherNumeric,
                Parameter.AmountOtherBinary, Parameter.TransactionTime, Parameter.TransactionSequenceCounter,
                Parameter.TerminalCountryCode, Parameter.TerminalCapabilities, Parameter.AdditionalTerminalCapabilities,
                Parameter.TerminalType, Parameter.TerminalIdentification, Parameter.MerchantCategoryCode,
                Parameter.POSEntryMode, Parameter.DefaultValueForDDOL, Parameter.AuthorizationResponseCodeList,
                Parameter.TerminalConfiguration, Parameter.ExtraProgressMessageFlag);
        add(Command.EMVFinalApplicationSelection, true, Parameter.Command, Parameter.ApplicationIdentifier);
        add(Command.EMVTransactionData, true, Parameter.Command);
        add(Command.EMVTransactionData, false, Parameter.TerminalCapabilities, Parameter.DefaultValueForDDOL,
                Parameter.DefaultValueForTDOL, Parameter.TerminalFloorLimit, Parameter.ThresholdValue,
                Parameter.TargetPercentage, Parameter.Maximumtargetpercentage, Parameter.TerminalActionCodeDefault,
                Parameter.TerminalActionCodeDenial, Parameter.TerminalActionCodeOnline,
                Parameter.OnlinePINBlockFormat, Parameter.OnlinePINBlockKeyLocator);
        add(Command.EMVCompleteTransaction, true, Parameter.Command, Parameter.ResultofOnlineProcess);
        add(Command.EMVCompleteTransaction, false, Parameter.AuthorizationResponseCode,
                Parameter.IssuerAuthenticationData, Parameter.AuthorizationCode, Parameter.IssuerScript1,
                Parameter.IssuerScript2);
        add(Command.EMVTransactionStop, true, Parameter.Command);
    }

    /**
     * The first call for a command creates its set, and later calls append to it. ParameterMapping
     * does not override equals, so a parameter listed twice would be held twice.
     */
    private static void add(Command command, boolean mandatory, Parameter... parameters) {
        Set<ParameterMapping> mappings = MAPPINGS.get(command);
        if (mappings == null) {
            mappings = new LinkedHashSet<ParameterMapping>();
            MAPPINGS.put(command, mappings);
        }
        for (Parameter parameter : parameters) {
            mappings.add(new ParameterMapping(parameter, mandatory));
        }
    }

    /**
     * Empty for a command that takes no inputs, or for null.
     */
    static Set<ParameterMapping> getMappings(Command command) {
        Set<ParameterMapping> mappings = command == null ? null : MAPPINGS.get(command);
        // For a command in the table this is the stored set itself, not a copy, so any change a
        // caller makes alters the table for every later call.
        return mappings == null ? Collections.<ParameterMapping>emptySet() : mappings;
    }

    /**
     * The first mandatory input with no value, Command itself when the map names none; null when
     * nothing is missing.
     */
    static Parameter findMissingParameter(Map<Parameter, Object> paramValues) {
        // A value under Parameter.Command that is not a Command throws ClassCastException here.
        Command command = (Command) paramValues.get(Parameter.Command);
        if (command == null)
            return Parameter.Command;
        // Walks in wire order and stops at the first gap. For EMVStartTransaction with both
        // TransactionType and TransactionDate absent, TransactionType is returned. A command with
        // no entry gets an empty set and so reports nothing missing.
        for (ParameterMapping mapping : getMappings(command)) {
            // A key mapped to null counts as missing, the same as an absent key. Optional inputs
            // are never reported.
            if (mapping.isMandatory() && paramValues.get(mapping.getParameter()) == null)
                return mapping.getParameter();
        }
        return null;
    }
}
