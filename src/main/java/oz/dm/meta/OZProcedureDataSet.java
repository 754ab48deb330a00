/*
 * Runs a stored procedure or function over JDBC for a group of multi data sets and turns its
 * outcome into result sets. The data set at index 0 is the host: init opens its connection and
 * reads the database product name, and any other member initializes the host instead. On the host,
 * executeProcedure builds a call escape string with one placeholder per bound parameter, binds the
 * inputs, registers the outputs and executes. It returns the statement's own result set, the
 * cursor held in the target parameter, or the selected scalar outputs wrapped in an
 * OZProcedureResultSet. Other members read a following result set, a target cursor or the output
 * parameters from the host's statement; close closes the statements of every member, and setTrace
 * hands timing and outcome to the UDL manager when it is enabled.
 */
package oz.dm.meta;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.dm.meta.param._ParamterHandler;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.policy.SecureLevel;
import oz.framework.udl.UDLManager;
import oz.server.ResourceManager;
import oz.udl.OZProcedureLogTarget;
import oz.uds.ResultSetMetaSkeleton;
import oz.util.StringUtil;

public class OZProcedureDataSet extends OZRDBMultiDataSet implements OZProcedureLogTarget {
	/**
	 * Each host execution puts its new callable statement here under the key "1", "2", ... taken
	 * from the current size plus one, and close() closes and clears these statements for every
	 * data set in the group.
	 */
	protected Hashtable ht;//Statement object store

	//database product names
	private String oracleProductName 	 = "Oracle";  			//oracle
	/**
	 * These names are compared with databaseName: Oracle and Tibero choose the cursor registration
	 * codes, Altibase the "call ? :=" form, Informix the parenthesis-free call, and Sybase the
	 * deferred execute. Oracle, Tibero and Altibase match ignoring case, Informix is a prefix of
	 * the upper-cased name, and Sybase is a case-sensitive prefix.
	 */
	private String sqlServerProductName  = "Microsoft SQL Server";  //MSSQL
	private String altibaseProductName 	 = "Altibase";   		//altibase
	private String tiberoProductName	 = "TIBERO";			//tibero
	private String informixProductName 	 = "INFORMIX";			//informix
	private String sybaseProductName	 = "SYBASE";			//SYBASE

	/**
	 * Created by init on the host only; executeProcedure uses it to parse each parameter's raw
	 * value against the data module before the value is bound and logged.
	 */
	private _ParamterHandler _paramHandler;
	/**
	 * Kept in declaration order, and bind indexes are handed out in this order, so reordering the
	 * list changes which placeholder each value goes to.
	 */
	private ArrayList parameters = new ArrayList();	//array of parameter;
	private String procedureName;				//procedure name
	private int procedureType;					//procedure type
	/**
	 * Set to true by executeProcedure when a selected return parameter is met in procedure type 1;
	 * child data sets read it through isReturnValue() to decide whether to walk the host's further
	 * result sets, and nothing in this class sets it back to false.
	 */
	private boolean returnValue =false;			//Procedure's return values true/false
	private String databaseName;				//data base name
	private String targetParameter;				//target parameter
	/**
	 * Counts the "?" placeholders written inside the parentheses; executeProcedure recomputes it
	 * on every host execution.
	 */
	private int validParamCount=0;				//number of parameter
    private String dbAlias;
    /**
     * Filled by setTrace with the parameter list passed to it, so the UDL log reads the same list
     * objects that were bound.
     */
    private ArrayList parameterList;
    private long procedureExecuteTime = 0;
    private String procedureState;
	/**
	 * Looked up lazily from the ResourceManager on the first setTrace call and kept for later
	 * calls.
	 */
	private UDLManager udlManager;
    /**
     * default constructor
     */
    public OZProcedureDataSet() {
    	// The table is created once per instance and survives close(), which only clears it.
    	ht = new Hashtable();
    }

    /**
     * Add the name of the parameter you want to get value after executing
     * procedure. 
     * @return  parameter name
     */
	public String getTargetParameter() {
		return targetParameter;
	}

    /**
     * Add the name of 파라미터 you want to get value after executing
     * procedure. 
     * @param   targetParameter  set parameter name
     */
	public void setTargetParameter(String targetParameter) {
		this.targetParameter = targetParameter;
	}

    /**
     * set procedure name.
     * @param procedureName set procedure name.
     */
    public void setProcedureName(String procedureName) {
		this.procedureName = procedureName;
	}
    
    /**
     * Returns the procedure name.
     * @return procedure name.
     */
    public String getProcedureName() {
		return procedureName;
	}

    /**
     * set procedure type.
     * @param procedureType set procedure type.
     */
    public void setProcedureType(int procedureType) {
		this.procedureType = procedureType;
	}

    /**
     * Returns Return value or not.
     * @return return value true/false.
     */
    public boolean isReturnValue() {
		return returnValue;
	}
    
    /**
     * Returns the database name.
     * @return data base name.
     */
    public String getDatabaseName() {
		return databaseName;
	}

    /**
     * set database name.
     * @param databaseName set database name.
     */
    public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
    
    /**
     * For procedure type 1, executeProcedure stores here the number of bind indexes handed out
     * before the return parameter was reached; it stays -1 until then.
     */
    private int _index = -1;	//Part Index of procedure parameter 
    /**
     * Returns Index of position of return value.
     * @return -1 if not return value.
     */
    public int getReturnValueRegisterIndex() {
		return _index;
	}

    /**
     * procedure type.
     * @return procedure type.
     */
    public int getProcedureType() {
		return procedureType;
	}
    
    /**
     * add procedure parameter define.
     * @param parameter define procedure parameter.
     */
    public void addParameter(OZProcedureParameter parameter) {
    	// Appended at the end, so the new parameter takes the last bind position among its kind.
    	parameters.add(parameter);
    }
    
    /**
     * set procedure parameter.
     * @param index parameter index.
     * @param parameter procedure parameter. 
     */
    public void setParameter(int index, OZProcedureParameter parameter) {
    	// ArrayList.set replaces in place and throws IndexOutOfBoundsException unless 0 <= index <
    	// size.
    	parameters.set(index, parameter);
    }
    
    /**
     * remove procedure parameter.
     * @param name remove procedure parameter.
     */
    public void removeParameter(String name) {
    	// Only the first parameter whose name equals the given one is removed; if none matches,
    	// idx stays -1 and the list is left unchanged.
    	int idx = -1;
    	for (int i = 0; i < parameters.size(); i++) {
    		OZProcedureParameter param = (OZProcedureParameter)parameters.get(i);
    		if (param.getName().equals(name)) {
    			idx = i;
    			break;
    		}
    	}
    	if (idx >= 0) 
    		parameters.remove(idx);
    }
    
    /**
     * remove all procedure parameter.
     */
    public void removeAllParameter() {
    	parameters.clear();
    }
    
    /**
     * procedure parameter.
     * @return procedure parameter.
     */
    public ArrayList getParamters() {
    	// The list itself is returned, not a copy, so a caller's changes affect the next
    	// execution; child data sets use this to read the host's parameters and register indexes.
    	return parameters;
    }
    
    /**
     * Opened only on the host in init; children never use their own connection field.
     */
    private Connection connection;				//data base connection
    /**
     * Holds the last result set this data set produced; getResultSet returns it again for child
     * data sets, and releaseResultSet closes and clears it.
     */
    private ResultSet resultSet;				//Procedure query results
    
    /**
     * Procedure initialize
     * @exception OZBindException 
     */
    public void init() throws OZBindException {
        // Unless the data module's fetch unit is 383, an already activated group skips
        // initialization, so the connection is fetched once per activation; with fetch unit 383
        // every call runs the body again.
        if(getDataModule().getFetchUnit() != 383
           && getGroup().IsActivated())
            return;
            
        try {
            // Only the host (index 0) opens the connection and reads the product name that selects
            // every database-specific branch later.
            if (0 == getIndex()) {
                if(cat.isDebugEnabled()) cat.debug("Initializing OZ Procedure data set's host data set");
                connection = dataStore.getDBConnection();
                try {
                    databaseName=connection.getMetaData().getDatabaseProductName();
                    String _url = connection.getMetaData().getURL();
                    // A URL containing "sybase" anywhere after its first character overrides the
                    // reported product name with "SYBASE", so the startsWith(sybaseProductName)
                    // checks later take the Sybase path.
                    if (_url.toLowerCase().indexOf("sybase") > 0)
                    {
                    	databaseName = "SYBASE";
                    }
                }
                catch (Exception e) {
                    // A metadata failure is only logged; databaseName keeps its previous value and
                    // init carries on.
                    String message = "DataBase name is null : " + e.getMessage();
                    cat.error(message, e);
                }
                // A fresh parameter handler is made on every host initialization, named after this
                // data set.
                _paramHandler = new _ParamterHandler(getName());
            }
            else {
                // Child data sets initialize the host instead, so the connection and parameter
                // handler they depend on live on index 0.
                getGroup().getHostDataSet().init();
            }
        }
        finally {
            // The flag is set in a finally block, so the group counts as activated even when
            // initialization throws.
            getGroup().setActivated(true);
        }
    }

    /**
     * procedure resource collection.
     */
    public void close() {
        // Closing a group that is not activated does nothing, which keeps repeated close() calls
        // harmless.
        if(!getGroup().IsActivated())
           return;
        // Both branches do the same work: every data set in the group has its statements closed,
        // its statement table cleared, its field arrays dropped, and the group is deactivated.
        if(getGroup().isLastDataSet(getIndex())) {
            try {
                List datasets = getGroup().getDataSets();
                for(int i = 0;i < datasets.size(); i++) {
                    OZProcedureDataSet dataset = (OZProcedureDataSet)datasets.get(i);
                    
                    if(dataset.ht != null) {
                        // A failing close is swallowed so the remaining statements of this and the
                        // other data sets still get closed.
                        for(Iterator iter = dataset.ht.values().iterator(); iter.hasNext();) {
                            Statement stmt = (Statement)iter.next();
                            if(stmt != null) {
                                try {
                                    stmt.close();
                                }
                                catch(SQLException e){}
                                stmt = null;
                            }
                        }
                        // Clearing makes the next execution store its statement under key "1"
                        // again.
                        dataset.ht.clear();
                    }
                    
                    // The inherited stmt field is closed as well; for the host it is the statement
                    // also held in the table, and for children it is normally null after
                    // executeProcedure.
                    if(dataset.stmt != null) {
                        try {
                            dataset.stmt.close();
                        }
                        catch(Exception e) {}
                    }
                    
                    // All four field arrays are set to null, so the data set holds no field
                    // definitions after close.
                    dataset.dataFields = null;
                    dataset.calcFields = null;
                    
                    dataset._dataFlds  = null;
                    dataset._calcFlds  = null;
                }
            }
            finally {
                // Deactivation sits in finally, so the next init runs its body again even if a
                // close step throws an unchecked exception.
                getGroup().setActivated(false);
            }

        }
        else {
            try {
                // Same cleanup as the branch above, applied when this data set is not the last of
                // its group.
                List datasets = getGroup().getDataSets();
                for(int i = 0;i < datasets.size(); i++) {
                    OZProcedureDataSet dataset = (OZProcedureDataSet)datasets.get(i);
                    
                    if(dataset.ht != null) {
                        for(Iterator iter = dataset.ht.values().iterator(); iter.hasNext();) {
                            Statement stmt = (Statement)iter.next();
                            if(stmt != null) {
                                try {
                                    stmt.close();
                                }
                                catch(SQLException e){}
                                stmt = null;
                            }
                        }
                        dataset.ht.clear();
                    }
                    
                    if(dataset.stmt != null) {
                        try {
                            dataset.stmt.close();
                        }
                        catch(Exception e) {}
                    }
                    
                    dataset.dataFields = null;
                    dataset.calcFields = null;
                    
                    dataset._dataFlds  = null;
                    dataset._calcFlds  = null;
                }
            }
            finally {
                getGroup().setActivated(false);
            }
        }
    
    }
    
    /**
     * OZProcedureDataSet read attribute from xml.
     */
    public void setAttr(AttributeList atts) {
        // The parent reads its shared attributes first; the rest of this method reads only the
        // multi-set and procedure attributes.
        super.setAttr(atts);
        String multiIndex = atts.getValue("MULTIINDEX");
        // A missing or non-numeric MULTIINDEX (Integer.parseInt throws for null too) is logged and
        // gives index -1, which is neither the host nor a valid child position.
        try {
            setIndex(Integer.parseInt(multiIndex));
        }
        catch(Exception ex) {
            cat.error("Invalid multi data set index - " + multiIndex);
            setIndex(-1);
        }
        setGroupName(atts.getValue("MULTISETNAME"));
        setTargetParameter(atts.getValue("TARGETPARAMETER"));
        setProcedureName(atts.getValue("PROCEDURENAME"));
        String procedureType = atts.getValue("PROCEDURETYPE");
        // A missing or bad PROCEDURETYPE falls back to 1, which makes executeProcedure build the
        // plain "{ call name(...) }" form.
        try {
        	setProcedureType(Integer.parseInt(procedureType));
        }
        catch(Exception e) {
        	cat.error("Invalid ProcedureType - [" + procedureType + "] : " + e.getMessage());
        	setProcedureType(1);
        }
    }
    
    /**
     * @return JavaScript event id of this data set.
     */
    public int getJavaScriptEventID() {
       // A fixed event id; the value is not derived from any state.
       return 3010;
    }
    
    /**
     * Returns the result set of this data set.
     * <pre>
     * Child data sets reuse their result set once fetched; otherwise
     * <code>executeProcedure()</code> is used.
     * </pre>
     * @return request ResultSet
     * @exception OZBindException 
     */
    public ResultSet getResultSet() throws OZBindException {
        try {
            // A child that already fetched keeps returning the same result set, while the host
            // re-executes the procedure on every call; any exception is wrapped into a bind
            // exception with the execute-query error code.
            if(getIndex() != 0 && resultSet != null)
                return resultSet;
            return executeProcedure();
        }
        catch(Exception ex) {
        	String message = "Fail to get OZProcedureResultSet :" + ex.getMessage(); 
            throw SecureLevel.createBindException(OZErrorCode.MDUL_DM_RDB_EXECUTE_QUERY, getName(), message, ex);
        }
    }
    
    
   
    /**
     * Execution procedure.
     * <pre>
     * The host data set (index 0) builds the call statement, binds the input
     * parameters, registers the output parameters and executes the procedure.
     * The result is the returned result set, the cursor of the target parameter,
     * or the selected output parameters wrapped in an OZProcedureResultSet.
     * Child data sets take the next result set, a cursor or the output
     * parameters from the host data set's statement.
     * </pre>
     * @return ResultSet
     * @exception Exception 
     */      
    private ResultSet executeProcedure() throws Exception {     
    	// get SQL elapsed time start ============================
		long _startTime = System.currentTimeMillis();
		// =======================================================
        try {                   
            // count covers every defined parameter, while validParamCount below counts only those
            // that get a placeholder inside the parentheses.
            int count = parameters.size();
            boolean containsRecordType = false;
            validParamCount = 0;
            StringBuffer stmtParam;     
    
            // The host path builds, binds and runs the call; the else branch far below serves
            // child data sets from the host's statement.
            if (getIndex() == 0) {
            	OZProcedureParameter param; 
                for (int i = 0; i < count; i++) {
                   param = (OZProcedureParameter)parameters.get(i);
                   // First pass: every non-return parameter gets a placeholder; a return parameter
                   // is marked valid only for procedure type 2, where it sits in the leading "?"
                   // outside the parentheses and so is not counted.
                   if ( param.getDirection() != 4) {
                      validParamCount++;
                      param.setValidParam(true);
                   } else if ( procedureType == 2 ) {
                      param.setValidParam(true); 
                   }
                   // Any parameter whose type name contains "RECORD" switches to the restricted
                   // second pass below.
                   if (param.getDataTypeName().toUpperCase().indexOf("RECORD") >= 0)
                      containsRecordType = true;
                }
            	 
                // Second pass: all parameters are reset to invalid, then only inputs and
                // CURSOR-typed outputs get placeholders. Example: IN a, OUT b of a RECORD type,
                // OUT c CURSOR gives validParamCount 2, so b has no placeholder and is skipped
                // when binding.
                if (containsRecordType) {
                   validParamCount = 0;
                   for (int i = 0; i < count; i++) {
                      param = (OZProcedureParameter)parameters.get(i);
                      param.setValidParam(false);
                      if (param.getDirection() == 1) {
                         validParamCount++;
                         param.setValidParam(true);
                      }
                      else if (param.getDirection() == 4) {
                         continue;
                      }
                      else {
                            if (param.getDataTypeName().toUpperCase().indexOf("CURSOR") >= 0) {
                               validParamCount++;
                               param.setValidParam(true);
                            }
                      }
                   }
                }
			
                //*********************************************************
                //* Generate query to execute with SQL statement.         
                //*********************************************************
            	String query = null;
				// Type 1 builds "{ call name( "; any other type builds a function call whose
				// leading "?" receives the return value.
				if (procedureType == 1) {
					// Informix without placeholders is written with no parentheses at all, closed
					// by " }" below.
					if (validParamCount == 0 &&
							this.databaseName.toUpperCase().startsWith(informixProductName)) {
						// no param sql: Informix is called without parentheses
						query = "{ call " + procedureName;
					} else {
						query = "{ call " + procedureName +"( ";
					}
				} else {
					// Altibase takes the "{ call ? := name( " form; every other database takes "{
					// ? = call name( ".
					if (this.databaseName.equalsIgnoreCase(altibaseProductName)) {
						query = "{ call ? := " + procedureName +"( ";
					} else {
						query = "{ ? = call " + procedureName +"( ";
					}
				}
				// One "?," per counted placeholder.
				for (int i=0; i < validParamCount; i++)
					query+="?,";
				
				if (validParamCount == 0 &&
						this.databaseName.toUpperCase().startsWith(informixProductName)) {
					// no param sql
					query+=" }";
				} else {
					// Cutting the last character drops the trailing comma, or with zero
					// placeholders the space after "(". Example: two placeholders give "{ call P(
					// ?,?," then "{ call P( ?,? ) }"; none give "{ call P( ) }".
					query = query.substring(0, query.length() - 1);
					query+=" ) }";
				}
				 
				cat.debug("procedure query : " + query);

                //*********************************************************
                //* 쿼리 생성 및 설정	                            	  *                    
                //*********************************************************
				stmt = connection.prepareCall(query);
				// Every host execution adds a new entry, so statements pile up in the table until
				// close() closes them.
				ht.put(String.valueOf(ht.size() + 1), stmt);

                // A timeout is set only when positive; zero or negative leaves the driver default.
                int queryTimeout = getQueryTimeout();
                if (queryTimeout > 0) {
                	stmt.setQueryTimeout(queryTimeout);
                	cat.debug("PreparedStatement query timeout : " + queryTimeout);
                }

                //*********************************************************
                //* Set procedure parameter                                      
                //*********************************************************
                int index = 0;
                // Collects " n:Input = value," pieces for the debug log only; outputs are not
                // listed.
                stmtParam = new StringBuffer();
				String _paramValue;
				
                for (int i = 0; i < count; i++) {
                    param = (OZProcedureParameter)parameters.get(i);
                    // The raw value is parsed before the direction is checked, so even outputs and
                    // return parameters go through the handler.
                    _paramHandler.setup(dataStore.getDataModule(), param.getValue());
                   _paramValue = _paramHandler.getParsedString();
                   // An output or in/out parameter without a placeholder (see RECORD above) is not bound.
                   if ((param.getDirection() == 2 || param.getDirection() == 3) && !param.isValidParam())
                      continue;
                   // Bind indexes are handed out in list order, one for each input, output,
                   // input/output and, outside type 1, return parameter, and each output records
                   // its index for the later getObject or fetchOutParameter call.
                   switch (param.getDirection()) {
                      case 1 : // input
                              index++;
                              bindInParameter(param, _paramValue, index);
                              stmtParam.append(" ").append(index).append(":Input = ")
                              		.append(_paramValue).append(",");
                              break;
                      case 4 : // return
                              // In type 1 the return parameter has no placeholder; a selected one
                              // makes the statement's own result set the answer, and _index
                              // records the indexes handed out so far.
                              if (procedureType == 1) {
                                 if (param.isSelected())
                                    returnValue = true;
                                 _index = index;
                              }
                              else {
                                 index++;
                                 // An Oracle return parameter whose type name contains "CURSOR" is
                                 // registered with the fixed code -10 instead of its declared
                                 // type.
                                 if (oracleProductName.equalsIgnoreCase(databaseName) && param.getDataTypeName().toUpperCase().indexOf("CURSOR") >= 0) 
                                    ((CallableStatement)stmt).registerOutParameter(index, -10);
                                 else
                                    ((CallableStatement)stmt).registerOutParameter(index, param.getDataType());
                                 param.setRegisterIndex(index);
                              }
                              break; 
                      case 3 : // input/output
                              // The same index is both bound with the input value and registered
                              // for output.
                              index++;
                              bindInParameter(param, _paramValue, index);
                              ((CallableStatement)stmt).registerOutParameter(index, param.getDataType());
                              param.setRegisterIndex(index);
                              stmtParam.append(" ").append(index).append(":InputOutput = ")
                              	   .append(_paramValue).append(",");
                              break;
                      case 2 : // output
                              index++;
                              // A CURSOR-typed output is registered with -10 on Oracle and -17 on
                              // Tibero; every other output uses its declared JDBC type.
                              if (oracleProductName.equalsIgnoreCase(databaseName) && param.getDataTypeName().toUpperCase().indexOf("CURSOR") >= 0) 
                                 ((CallableStatement)stmt).registerOutParameter(index, -10);
                              else if (tiberoProductName.equalsIgnoreCase(databaseName) && param.getDataTypeName().toUpperCase().indexOf("CURSOR") >= 0)
                                 ((CallableStatement)stmt).registerOutParameter(index, -17);
                              else
                                 ((CallableStatement)stmt).registerOutParameter(index, param.getDataType());
                              param.setRegisterIndex(index);
					break;
                   }				
                }

				// Strips the trailing comma for the log; e.g. " 1:Input = A, 2:Input = B," becomes
				// " 1:Input = A, 2:Input = B". An empty buffer is left alone.
				String rtstmtParam = stmtParam.toString();
				if (!"".equals(rtstmtParam))
					rtstmtParam = rtstmtParam.substring(0, rtstmtParam.length() - 1);
                cat.debug("Procedure Parameter : " + rtstmtParam);

                //*********************************************************
                //* Execute procedure                                	  *
                //*********************************************************
	        	if (!databaseName.startsWith(sybaseProductName))
					((CallableStatement)stmt).execute();
                //*********************************************************
		        //* Get ResultSet
                //*********************************************************

		        if (returnValue && ((OZProcedureParameter)parameters.get(_index)).isSelected() ) { 
					// Sybase skipped execute() above and runs the call here through executeQuery,
					// taking the result set from that call; other databases read the result set
					// that execute() already produced.
					if (!databaseName.startsWith(sybaseProductName)){
	        			resultSet = stmt.getResultSet();
		        	}
	                else {
	                	resultSet = ((CallableStatement)stmt).executeQuery();
	                }
	                
	                // Success is traced with state "true" and the elapsed time from the start of
	                // this method.
	                long _endTime = System.currentTimeMillis();
					// end SQL elapsed time  ======================
		            cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName()
		            + formatElapsed(_startTime, _endTime) + "> Success to execute procedure query.");
		            setTrace(procedureName, parameters, _startTime, _endTime, "true");

		            return resultSet;
		        }
                else {
                        
                        // On Sybase this branch is the first place the statement is executed.
                        if(databaseName.startsWith(sybaseProductName)) {
							((CallableStatement)stmt).execute();
						}
                        
                	// With a non-empty target parameter, the first selected parameter of that name
                	// supplies a cursor; if none matches, the loop ends without returning and
                	// control falls to the final return null.
                	if (targetParameter != null && !"".equals(targetParameter)) {
                        cat.debug("cursor");
                            
                		for (int i = 0; i < count; i++) {
		        		param = (OZProcedureParameter)parameters.get(i);
				        if (param.isSelected() && targetParameter.equals(param.getName())) {
		                            
				            cat.debug("cursor " + i);
				            // The output registered at this parameter's index is read with
				            // getObject and cast to ResultSet, so the target must be a cursor-type
				            // output.
				            resultSet = (ResultSet)((CallableStatement)stmt).getObject(param.getRegisterIndex());
                            if(resultSet == null)
                                cat.debug("rs null ");
                                
				            cat.debug("cursor " + i);
                            
                            long _endTime = System.currentTimeMillis();
							// end SQL elapsed time  ======================
				            cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName()
				            + formatElapsed(_startTime, _endTime) + "> Success to execute procedure query.");
				            setTrace(procedureName, parameters, _startTime, _endTime, "true");

				            return resultSet;
                            
				    	}
			    	}
		    	}
			    else {
                    // Without a target parameter, the selected non-cursor outputs are read into a
                    // map and served as a one-row result set.
                    cat.debug("_targetParameter");
                    HashMap outParams = new HashMap();
		            Vector outColNames = new Vector();
                    Vector outTypeNames = new Vector();
		        
		            for (int i = 0; i < count; i++) {
                        param = (OZProcedureParameter)parameters.get(i);
		                // Parameters whose register index is -1 received no output registration in
		                // this run and are skipped, as are cursors and unselected ones.
		                if (param.getRegisterIndex() != -1 && 
		                    param.getDataTypeName().toUpperCase().indexOf("CURSOR") == -1 &&
				        param.isSelected() ) {
				            // Reads from this.stmt, which on the host is the statement just
				            // executed.
				            fetchOutParameter(outParams,param.getName(),param.getDataType(),param.getRegisterIndex());
                            outColNames.add(param.getName());
                            outTypeNames.add(ResultSetMetaSkeleton.typeName(param.getDataType()));
                        }
                    }
                        
                    cat.debug("_targetParameter 1");
                    // The result set is built even when no output qualified, giving one with no
                    // columns.
                    resultSet = new OZProcedureResultSet(outParams, outColNames, outTypeNames);
                    if(resultSet == null)
                        cat.debug("rs null ");
                        
                    cat.debug("_targetParameter 2");
                    
                    long _endTime = System.currentTimeMillis();
					// end SQL elapsed time  ======================
				            cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName()
							+ formatElapsed(_startTime, _endTime) + "> Success to execute procedure query.");
					setTrace(procedureName, parameters, _startTime, _endTime, "true");

		            return resultSet;
                }
		    }
		}
		else {
			// Child path: everything is read from the host's statement and parameter list, never
			// from a statement of this instance.
			OZProcedureDataSet hostDataSet = (OZProcedureDataSet)getGroup().getHostDataSet();
			OZProcedureParameter param;
			int hostCount = hostDataSet.getParamters().size();
            ResultSet rst = null;
		    boolean   isNextRs = false;

		        // With fetch unit 383 the host's cached result set is closed and the host is run
		        // again through getResultSet (which always re-executes index 0), so this child
		        // starts from a fresh statement.
		        if(getDataModule().getFetchUnit() == 383) {
                    if(hostDataSet.resultSet != null) {
                		hostDataSet.resultSet.close();
                        hostDataSet.resultSet = null;
                    }
                	rst = hostDataSet.getResultSet();
        		}
                
		        if (hostDataSet.isReturnValue()) {
		        	if(getDataModule().getFetchUnit() == 383) {
                        // Advances the host statement getIndex() times, closing each result set
                        // first. Example: index 2 advances twice and ends on the third result set,
                        // with isNextRs showing whether the last advance found one.
                        for(int idx = 0; idx < getIndex(); idx++) {
                            if(null != rst) {
                                rst.close();
                                rst = null;
                            }
                        	
                            if(hostDataSet.stmt.getMoreResults()) {
			                	rst = hostDataSet.stmt.getResultSet();
                                isNextRs = true;
			                }
                            else 
                              isNextRs= false;
                        }

                        // A null rst here means no result set was found, and the cursor and
                        // output-parameter paths below are tried.
                        if(rst != null)
                            return rst;
		    		}
                    else {
			            // Without fetch unit 383 each child advances the host statement once, so
			            // children receive successive result sets in the order they run.
			            if(hostDataSet.stmt.getMoreResults()) {
		    	            resultSet = hostDataSet.stmt.getResultSet();
        					if (resultSet != null) {
                                isNextRs = true;
                                
                                long _endTime = System.currentTimeMillis();
							// end SQL elapsed time  ======================
                
                                setTrace(procedureName, parameters, _startTime, _endTime, "true");
		        				if(cat.isDebugEnabled()) {
		    	    				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName()
				            		+ formatElapsed(_startTime, _endTime) + "> Success to get next result set. ");
		    					}
                                
			    				return resultSet;
			                }
                        }
			    	}
                }
                    
        		// With no further result set, a selected host parameter named by this child's
        		// target parameter supplies a cursor from the host statement.
        		if(!isNextRs) {
		        	for (int i = 0; i < hostCount; i++) {
                        param = (OZProcedureParameter)hostDataSet.getParamters().get(i);
                        if (param.isSelected() && targetParameter.equals(param.getName())) {
                            resultSet = (ResultSet)((CallableStatement)hostDataSet.stmt).getObject(param.getRegisterIndex());
                            
                            isNextRs = true;
                                
                            long _endTime = System.currentTimeMillis();
								// end SQL elapsed time  ======================
                                setTrace(procedureName, parameters, _startTime, _endTime, "true");
								if (cat.isDebugEnabled()) {
				            		cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName()
				            		+ formatElapsed(_startTime, _endTime) + "> Success to execute procedure query. ");
								}
				            return resultSet;
                        }
                    }
        		}
                
                // Last fallback: register indexes are recomputed by position, counting inputs,
                // outputs, input/outputs and, outside type 1, return parameters. Example: IN a,
                // OUT b, INOUT c gives b index 2 and c index 3.
                if(!isNextRs) {
                    // fetchOutParameter reads from this.stmt, so it points at the host's statement
                    // for the loop and is cleared afterwards so close() does not close the host's
                    // statement through this child.
                    stmt = hostDataSet.stmt;
				    HashMap outParams = new HashMap();
				    Vector outColNames = new Vector();
                    Vector outTypeNames = new Vector();
                    
			    	int outParamsIndex = 0;
			    	for (int i = 0; i < hostCount; i++) {
						param = (OZProcedureParameter)hostDataSet.getParamters().get(i);
				        switch (param.getDirection()) {
						case 1: // input
							outParamsIndex++;
							break;
						case 2: // output
							outParamsIndex++;
				            // The index is written back into the host's shared parameter objects,
				            // overriding what the host execution recorded.
				            param.setRegisterIndex(outParamsIndex);
				            break;
				        case 4: // return
                            if(procedureType != 1) {
                                outParamsIndex++;
                                param.setRegisterIndex(outParamsIndex);
                            }
                            break;
						case 3: // input/output
				            outParamsIndex++;
				            param.setRegisterIndex(outParamsIndex);
				            break;
						}
				 	
                        if (param.getRegisterIndex() != -1 && 
                            param.getDataTypeName().toUpperCase().indexOf("CURSOR") == -1 &&
                            param.isSelected()) {
                            fetchOutParameter(outParams,param.getName(),param.getDataType(),param.getRegisterIndex());
                            outColNames.add(param.getName());
                            outTypeNames.add(ResultSetMetaSkeleton.typeName(param.getDataType()));
                        }
                    }
                    
                    stmt = null;
                    
                    // An empty result leaves isNextRs false, so the exception below reports that
                    // no result set is left.
                    if(outParams.size() > 0 && 
                        outColNames.size() > 0 &&
                        outTypeNames.size() > 0) {
				    resultSet = new OZProcedureResultSet(outParams, outColNames, outTypeNames);
				    
				                    long _endTime = System.currentTimeMillis();
								// end SQL elapsed time  ======================
				                    cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName()
								+ formatElapsed(_startTime, _endTime) + "> Success to execute procedure query.");
				                    setTrace(procedureName, parameters, _startTime, _endTime, "true");

				                    
				    return resultSet;
				    }
                }
                
                if(!isNextRs)
                    throw SecureLevel.createBindException(OZErrorCode.MDUL_DM_RDB_EXECUTE_QUERY, getName(), "There is no more result sets");
            }
            
		} 
		catch (Exception e) {
			// Every failure is logged; only the host records a failed trace with the exception
			// message.
			String message = "Fail to get OZProcedureResultSet :" + e.getMessage(); 
			cat.error(message, e);
			
			// 프로시저의 경우 인덱스가 0(자기 자신)일때만 로그를 남겼다.
			if (getIndex() == 0) {
    			long _endTime = System.currentTimeMillis();
				// end SQL elapsed time  ======================
				setTrace(procedureName, parameters, _startTime, _endTime, "false:" + e.getMessage());
			}
			// Outside query-designer execution, a data set set to ignore query errors returns
			// getArrResultSet() instead of throwing.
			if (!this.getDataModule().getIsQDExecute() && this.getIgnoreQueryError()) {
				return getArrResultSet();
			}
        	throw e;
		}
		// Reached only when no branch above returned or threw, for example a host target parameter
		// that matches no selected parameter.
		return null;
    } 
    
    /**
    * Binds an input parameter value according to its data type.
    * @param param procedure parameter
    * @param paramValue parsed parameter value
    * @param index register index
    */
    private void bindInParameter(OZProcedureParameter param, String paramValue, int index) throws Exception {
	    // A parameter flagged as null is bound as SQL NULL of its declared type and the parsed
	    // value is ignored.
	    if (param.isNull())
			((CallableStatement)stmt).setNull(index,param.getDataType());
		else {
			// Parsing follows the declared JDBC type, and a value that does not parse throws out
			// to executeProcedure's catch.
			switch (param.getDataType()) {
				case Types.BIT :
					((CallableStatement)stmt).setBoolean(index, StringUtil.toBoolean(paramValue));
					break;
				// TINYINT, SMALLINT and INTEGER all go through Integer.parseInt and setInt.
				case Types.TINYINT :
				case Types.SMALLINT :
				case Types.INTEGER :
					((CallableStatement)stmt).setInt(index, Integer.parseInt(paramValue));
					break;
				case Types.BIGINT :
					((CallableStatement)stmt).setLong(index, Long.parseLong(paramValue));
					break;
				// REAL is parsed as a float and widened to double, so "0.1" is bound as
				// 0.10000000149011612.
				case Types.REAL :
					((CallableStatement)stmt).setDouble(index, Float.parseFloat(paramValue));
					break;
				case Types.FLOAT :
				case Types.DOUBLE :
					((CallableStatement)stmt).setDouble(index, Double.parseDouble(paramValue));
					break;
				// Character types, CLOB included, are re-encoded from the data store's decode set
				// to its encode set before being bound as a string.
				case Types.CHAR :
				case Types.VARCHAR :
				case Types.LONGVARCHAR :
				case Types.CLOB :	
				{
					OZDBMS __dataStore = (OZDBMS)getDataStore();
					String decodeSet = __dataStore.getDecodeSet();
					String encodeSet = __dataStore.getEncodeSet();
						
					((CallableStatement)stmt).setString(index, StringUtil.convertEncoding(paramValue, decodeSet, encodeSet));
					}	
					break;					
				// java.sql.Date.valueOf needs yyyy-[m]m-[d]d; other layouts throw
				// IllegalArgumentException.
				case Types.DATE :
					((CallableStatement)stmt).setDate(index, java.sql.Date.valueOf(paramValue));
					break;
				// java.sql.Time.valueOf needs hh:mm:ss.
				case Types.TIME :
					((CallableStatement)stmt).setTime(index, java.sql.Time.valueOf(paramValue));
					break;
				// java.sql.Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss with optional
				// fractional seconds.
				case Types.TIMESTAMP :
					((CallableStatement)stmt).setTimestamp(index, java.sql.Timestamp.valueOf(paramValue));
					break;
				// Every other type is bound as the parsed string unchanged.
				default :
					((CallableStatement)stmt).setString(index, paramValue);
					break;
			}
		}
   }
    
   /**
   * Reads an output parameter into the map.
   * @param outParams   Map
   * @param paramName   paramter name
   * @param paramType   parameter type
   * @param index       register index
   */
   private void fetchOutParameter(HashMap outParams, String paramName, int paramType, int index) {

        // Reads one registered output from this.stmt with the getter matching its JDBC type and
        // stores it under its name, marked null when the database returned NULL.
        OZProcedureData param = null;
        try {
           param = new OZProcedureData();
           param.setName(paramName);
           param.setType(paramType);
           
           // Primitive getters return 0 or false for SQL NULL, so wasNull() right after each read
           // is what tells NULL from a real zero.
           switch (paramType) {
              case Types.BIT :
                     boolean crtBoolean = ((CallableStatement)stmt).getBoolean(index);
                     if (((CallableStatement)stmt).wasNull())
                     	param.setNull(true);
                     else {
                        param.setData(new Boolean(crtBoolean));
                        param.setNull(false);
                     }
					 break;
			  case Types.TINYINT:
			  case Types.SMALLINT:
			  case Types.INTEGER:
				  	 int crtInt = ((CallableStatement)stmt).getInt(index);
				  	 if (((CallableStatement)stmt).wasNull())
				  	 	param.setNull(true);
				  	 else {
				  	 	param.setData(new Integer(crtInt));
				  	 	param.setNull(false);
				  	 }
					 break;
			  case Types.BIGINT:
					 long crtLong = ((CallableStatement)stmt).getLong(index);
					 if (((CallableStatement)stmt).wasNull())
					 	param.setNull(true);
					 else {
					 	param.setData(new Long(crtLong));
					 	param.setNull(false);
					 }
					 break;
              case Types.REAL :
                     float crtFloat = ((CallableStatement)stmt).getFloat(index);
                     if (((CallableStatement)stmt).wasNull())
                     	param.setNull(true);
                     else {
                     	param.setData(new Float(crtFloat));
                     	param.setNull(false);
                     }
					 break;
              case Types.FLOAT:
              case Types.DOUBLE :
                     double crtDouble = ((CallableStatement)stmt).getDouble(index);
                     if (((CallableStatement)stmt).wasNull())
                         param.setNull(true);
                     else {
                        param.setData(new Double(crtDouble));
                        param.setNull(false);
                     }
					 break;
              case Types.CHAR          :
              case Types.VARCHAR       :
              case Types.LONGVARCHAR   :
			  // NUMERIC and DECIMAL are read as strings, so the driver's digits are kept without
			  // conversion to a floating type.
			  case Types.NUMERIC 	   :
			  case Types.DECIMAL 	   :
              	  String crtString = ((CallableStatement)stmt).getString(index);
                  if (crtString == null || ((CallableStatement)stmt).wasNull())
                     param.setNull(true);
                  else {
                     param.setData(crtString);
                     param.setNull(false);
                  }
				  break;
              case Types.BINARY        :
              case Types.VARBINARY     :
              case Types.LONGVARBINARY :
              	  byte[] crtbyte = ((CallableStatement)stmt).getBytes(index);
              	  if (crtbyte == null || ((CallableStatement)stmt).wasNull())
                     param.setNull(true);
                  else {
                     param.setData(crtbyte);
                     param.setNull(false);
                  }
              	  break;
			  // BLOB and CLOB outputs keep the LOB object itself, not its contents.
			  case Types.BLOB :
				  Blob crtBlob = ((CallableStatement)stmt).getBlob(index);
				  if(crtBlob == null || ((CallableStatement)stmt).wasNull())
					  param.setNull(true);
				  else {
					   param.setData(crtBlob);
					   param.setNull(false);
				  }
				  break;
			  case Types.CLOB :
				  Clob crtClob = ((CallableStatement)stmt).getClob(index);
				  if(crtClob == null || ((CallableStatement)stmt).wasNull())
					  param.setNull(true);
				  else {
					   param.setData(crtClob);
					   param.setNull(false);
				  }
				  break;
              case Types.DATE :
                  java.sql.Date crtDate = ((CallableStatement)stmt).getDate(index);
                    if (((CallableStatement)stmt).wasNull())
                    param.setNull(true);
                  else {
                      param.setData(crtDate);
                      param.setNull(false);
                    }
                break;
              case Types.TIME :
                  java.sql.Time crtTime = ((CallableStatement)stmt).getTime(index);
                  if (((CallableStatement)stmt).wasNull())
                     param.setNull(true);
                  else {
                     param.setData(crtTime);
                     param.setNull(false);
                  }
                  break;
              case Types.TIMESTAMP :
                  java.sql.Timestamp crtTimestamp = ((CallableStatement)stmt).getTimestamp(index);
                  if (((CallableStatement)stmt).wasNull())
                     param.setNull(true);
                  else {
                     param.setData(crtTimestamp);
                     param.setNull(false);
                  }
                  break;
              // Any other type is read with getString.
              default :
                  crtString = ((CallableStatement)stmt).getString(index);
                  if (crtString == null || ((CallableStatement)stmt).wasNull())
                     param.setNull(true);
                  else {
                      param.setData(crtString);
                      param.setNull(false);
                  }
                  break;
			}

			// Storing by name means a later parameter with the same name replaces an earlier one.
			outParams.put(paramName,param);
		} catch (SQLException e) {
			// A read failure is only logged; the parameter is still added, marked null, so the
			// result set keeps its column.
			cat.warn(e.getMessage());
			param.setNull(true);
			outParams.put(paramName,param);
		}
   }

   /**
   * Returns the ODI class id of the procedure data set.
   * @return    class id
   */
   public int getODI_ClassID() {
      // A fixed class id; the value is not derived from any state.
      return 220;
   }
	
   /**
   * release procedure cursor.
   * @param rst ResultSet Object.
   */
   public void releaseResultSet(ResultSet rst) {
   	// The data set's own cached result set is closed whatever rst is, then the parent handles rst;
   	// if close fails, the field stays set.
   	if (resultSet != null) {
   		try {
   			resultSet.close();
   			resultSet = null;
   		}
   		catch (SQLException e) {
   			cat.warn("<" + getDataModule().getODIFilename() + " Set Name : " + getName()
   					+ "> Fail to close ResultSet", e);
   		}
   	}
   	super.releaseResultSet(rst);
   }

	private String formatElapsed(long start, long end) {
		// Example: start 1000 and end 1250 give ", 250msec".
		return ", " + (end - start) + "msec";
	}
   
	public String getIPAddress() {
		// The client IP comes from the data module; the HTTP getters below cast the data module to
		// OZDataModuleImpl and throw ClassCastException for any other implementation.
		return getDataModule().getClientIP();
	}
	
	public HttpServletRequest getHttpRequest() {
		return ((OZDataModuleImpl)getDataModule()).http_request;
	}
	
	public HttpServlet getHttpServlet() {
		return ((OZDataModuleImpl)getDataModule()).http_servlet;
	}

	public String getDBAlias() {
		return dbAlias;
	}

	public void setDBAlias(String dbAlias) {
		this.dbAlias = dbAlias;
	}

	/**
	 * Returns the logged procedure parameters.
	 */
    public ArrayList getParameterList() {
		return parameterList;
	}

	/**
	 * Sets the logged procedure parameters.
	 * @param parameterList set procedure param
	 */
	public void setParameterList(ArrayList parameterList) {
		this.parameterList = parameterList;
	}

	/**
	 * Returns the procedure execute time.
	 * @return execute time in milliseconds
	 */
	public long getProcedureExecuteTime() {
		return procedureExecuteTime;
	}

	/**
	 * set procedure execute time
	 * @param procedureExecuteTime set procedure execute time
	 */
	public void setProcedureExecuteTime(long procedureExecuteTime) {
		this.procedureExecuteTime = procedureExecuteTime;
	}

    public String getProcedureState() {
		return procedureState;
	}

	public void setProcedureState(String procedureState) {
		this.procedureState = procedureState;
	}
	
	/**
	 * Passes the procedure execution to the UDL manager when it is enabled.
	 */
	public void setTrace(String procedureName, ArrayList param, 
			long _startTime, long _endTime, String state) {
		// The manager is looked up once and reused by later calls.
		if (udlManager == null) {
		 	ResourceManager rm = ResourceManager.getInstance();
		  	udlManager = rm.getUDLManager(); 
		 }
		  
		  // When logging is disabled, nothing is recorded and the fields below keep their old
		  // values.
		  if (udlManager.enabled) {
			  // The fields are filled before logProcedure(this) so the logging call reads this
			  // run's alias, name, parameters, duration and state from this object.
			  setDBAlias(dataStore.getPoolAlias());
			  setProcedureName(procedureName);
			  setParameterList(param);
			  // Duration in milliseconds, e.g. start 1000 and end 1250 give 250.
			  setProcedureExecuteTime(_endTime - _startTime);
			  // "true" on success, or "false:" followed by the exception message on failure.
			  setProcedureState(state);
			  udlManager.logProcedure(this);
		  }  
	}

	public String getDataSetName() {
		// The group name is reported, so every data set of a group logs under the same name.
		return getGroupName();
	}
}
