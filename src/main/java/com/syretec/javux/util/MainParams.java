package com.syretec.javux.util;

import com.syretec.javux.proptree.PropTree;

import java.util.Vector;

//=============================================================================
/**
 * Helper class for parsing the String[] args passed to <code>main(String[] args)</code>,
 * e.g. when running <code>java test -x -y value name</code>.
 * <ul>
 * <li>-x = a switch without value, the switch is 'set' if -x is present</li>
 * <li>-y value = an option followed by its value</li>
 * <li>name = a plain parameter</li>
 * </ul>
 * Switches and options may also start with / or \.
 */
public class MainParams {

	PropTree map; String switches, options;
	String[] params;

	//=============================================================================
	/**
	 * 
	 * @param switchList a list of switches separated by ; (without the - prefix)
	 * @param optionsList a list of options separated by ; (without the - prefix)
	 * @see MainParams
	 */
	public MainParams(String switchList, String optionsList) {

		// The lists are wrapped in ';' so indexOf of ";name;" matches whole names only. ";v;" is
		// not found inside ";verbose;".
		switches = ";"+switchList+";";
		options = ";"+optionsList+";";
		map = new PropTree();
	}

	//=============================================================================
	/**
	 * Call this from the main function with its arguments
	 * @see MainParams
	 */
	public void procArgs(String[] args) {

		String str;
		Vector pList = new Vector();

		for (int i=0; i<args.length; i++) {

			// An empty argument has no prefix and is kept as a plain param.
			char ch = args[i].length() > 0 ? args[i].charAt(0) : 0;
			if (ch == '-' || ch == '/' || ch == '\\') {

				str = args[i].substring(1);
				String switch1 = ";"+str+";";
				// A prefixed argument that is neither a listed switch nor a listed option is
				// dropped and does not become a param.
				if (switches.indexOf(switch1) != -1) {
					// A switch stores its name with a null value. isSet checks only that the node
					// exists.
					map.setString(str, null);
				}
				else if (options.indexOf(switch1) != -1) {
					// The option always takes the next argument as its value, even if it starts
					// with '-'. An option given last, with no value, is ignored.
					i++;
					if (i<args.length) {
						// Added rather than set, so a repeated option keeps every value for
						// getOptions.
						map.addString(str, args[i]);
					}
				}
			}
			else {

				pList.addElement(args[i]);
			}
		}

		params = new String[pList.size()];
		pList.copyInto(params);
	}

	//=============================================================================
	/**
	 * @param switch1 a switch name without the leading -
	 * @return true if the switch has been set
	 * @see MainParams
	 */
	public boolean isSet(String switch1) {

		return map.getLastNode(switch1) != null;
	}

	//=============================================================================
	/**
	 * @param option an option name without the leading -
	 * @param defaultV default value to return if the option is not set
	 * @return the value of the option
	 * @see MainParams
	 */
	public String getOption(String option, String defaultV) {

		return map.getString(option, defaultV);
	}

	//=============================================================================
	/**
	 * @param option an option name without the leading -
	 * @param defaultV default value to return if the option is not set
	 * @return the value of the option, as an int
	 * @see MainParams
	 */
	public int getOptionInt(String option, int defaultV) {

		return map.getInteger(option, defaultV);
	}

	//=============================================================================
	/**
	 * @param option an option name without the leading -
	 * @return all values of the option, if the option was set more than once
	 * @see MainParams
	 */
	public String[] getOptions(String option) {

		PropTree[] nodes = map.getChilds(option);
		// An unknown option gives an empty array, never null.
		if (nodes == null) return new String[0];
		String[] list = new String[nodes.length];
		for (int i=0; i<nodes.length; i++) {
			list[i] = nodes[i].getString();
		}
		return list;
	}

	//=============================================================================
	/**
	 * @return the arguments that are neither switches nor options
	 * @see MainParams
	 */
	public String[] getParams() {
		// Stays null until procArgs has run.
		return params;
	}
}
