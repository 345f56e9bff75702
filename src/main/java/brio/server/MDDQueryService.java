package brio.server;

import java.io.File;

/*
 * A processor node that specializes on dispatching MDD query method calls to appropriate
 * library service.
 */
final class MDDQueryService extends ProcessorQueue {

    private static final int MESSAGE_TYPE = 2;
    private ObjectRepository m_objectRepository = null;    
     

	public MDDQueryService() {
		super(MESSAGE_TYPE);
		m_objectRepository = ObjectRepositoryImpl.getObjectRepository();        
	}

	/*
	 * Build outliner for MDD query member selection
	 *
	 * @param	request	
	 */
	public Result buildOutliner(MDDRequest request, UlongObject ohRequestContext) {
	
		return processMDDRequest("buildOutliner", request, ohRequestContext, true);
	}
	
	/*
	 * Execute an MDD query to generate report document	
	 *
	 * @param	Request	
	 */
	public Result executeQuery(Request request, UlongObject ohRequestContext)
	{
		return executeQuery(request, null, ohRequestContext);
	}	
	 
	/*
	 * Execute an MDD query to generate report document
	 * 
	 * @param	request	
	 * @param	language	
	 */
	public Result executeQuery(Request request, String language, UlongObject ohRequestContext) {

		// Set local variables
		Result result		= null;
		String username 	= null;
		String password		= null;
		int requestContext = 0; 

		try { 

			username = request.getUsername();
			password = request.getPassword();
			request.setAuthenticationStatus(false);
			request.setOutputFileName(ODSFile.uniqueFileName());
		 
			// Authenticate user
			if(m_userAuthentication != null) {
				if((result = authenticateUser(username, BrioStringEncryption.decrypt( 
								BrioStringEncryption.URLDecode(password)))) == null) 	{
					request.setAuthenticationStatus(true);
				}
				else {
					return result;
				}
			}

			requestContext = ohRequestContext.getValue();		
 			result = processRequest("processQuery", request, language, 
							null, null, requestContext, username, false);

			if(result.getErrorCode() == 0) {

				BQFile inFile = new BQFile();

				inFile.newInputFile(request.getOutputFileName());	
				result.setByteBlob(inFile);
			}
			
			if(!SystemEnvironment.getKeepTempFileSetting()) {
				
				if(request.getDocFileName() != null) {
					File deleteFile = new File(request.getDocFileName());
					if(deleteFile.exists())
						deleteFile.delete();
				}
			}

			return result;	
		}
		catch(Exception exc) {

			// Any failure yields an error result with the exception's message
			result = exceptionResult(exc);
		}

		return result;
	} 

	/*
	 * Get all dimension aliases	
	 *
	 * @param	ohRequestContext	
	 */
	public Result getAliasList(MDDRequest request, UlongObject ohRequestContext) {
	
		// Set local variables
		Result result 		= null;
		String username		= null;
		String password		= null;

		try {
			username = request.getUsername();
			password = request.getPassword();	
			request.setAuthenticationStatus(false);

			// Authenticate user
			if(m_userAuthentication != null) {
				if((result = authenticateUser(username, BrioStringEncryption.decrypt( 
					BrioStringEncryption.URLDecode(password)))) == null) {
					request.setAuthenticationStatus(true);
				}
				else {
					return result;
				}
			}

			int requestContext = ohRequestContext.getValue();		
 			return processRequest("getAliasList", request, null, null, null, requestContext, username, false);
		}
		catch(Exception exc) {

			// Any failure yields an error result with the exception's message
			result = exceptionResult(exc);
		}		
		
		return result;
	}

	/*
	 * Get child name	
	 *
	 * @param	request	
	 */ 
	 public Result getChildName(MDDRequest request, UlongObject ohRequestContext) {

		return processMDDRequest("getChildName", request, ohRequestContext, false);
	} 

	/*
	 * Get column information for specified MDD dataset	
	 *
	 * @param	request	
	 */
	public Result getColInfo(MDDRequest request, UlongObject ohRequestContext) {

		return processMDDRequest("getColInfo", request, ohRequestContext, false);
	}

	/*
	 * Get count distinct function template for specified MDD dataset
	 *
	 * @param	request	
	 */
	public Result getCountDistinctFuncTemplate(MDDRequest request, UlongObject ohRequestContext) {

		return processMDDRequest("getCountDistinctFuncTemplate", request, 
						ohRequestContext, false);
	}	

	/*
	 * Get count function template for specified MDD dataset
	 *
	 * @param	request	
	 */	
	public Result getCountFuncTemplate(MDDRequest request, UlongObject ohRequestContext) {

		return processMDDRequest("getCountFuncTemplate", request, 
						ohRequestContext, false);
	}	

	/*
	 * Get a non-split-unique-name list of dimension
	 * members for specified MDD dataset and selected
	 * dimension
	 * @param	request	
	 */
	public Result getDimensionList(MDDRequest request, UlongObject ohRequestContext) {

		return processMDDRequest("getDimensionList", request, ohRequestContext, false);
	} 

	/*
	 * Get dimension NodeList
	 *
	 * @param	request	
	 */
	public Result getDimensionNodeList(MDDRequest request, UlongObject ohRequestContext) {
	
		return processMDDRequest("getDimensionNodeList", request, ohRequestContext, true);
	}

	/*
	 * Get dimension unique list
	 *
	 * @param	request	
	 */
	public Result getDimensionUniqueList(MDDRequest request, UlongObject ohRequestContext) { 

		return processMDDRequest("getDimensionUniqueList", request, ohRequestContext, false);
	}	

	/*
	 * Get filter list for specified dimension
	 *
	 * @param	request	
	 */
	public Result getFilterList(MDDRequest request, UlongObject ohRequestContext) {

		return processMDDRequest("getFilterList", request, ohRequestContext, true);
	}

	/*
	 * Get function list
	 *
	 * @param	request	
	 */
	public Result getFunctionList(MDDRequest request, UlongObject ohRequestContext) {

		return processMDDRequest("getFunctionList", request, ohRequestContext, true);
	}

	/*
	 * Get list of level information for 
	 * selected dimension 
	 * @param	ohRequestContext	
	 */
	public Result getLevelList(MDDRequest request, UlongObject ohRequestContext) {
    
		return processMDDRequest("getLevelList", request, ohRequestContext, false);

	}

	/*
	 * Get ListOfMembers for specified MDD dataset and selected dimension
	 *
	 * @param	request	
	 */
	public Result getLevelMbrList(MDDRequest request, UlongObject ohRequestContext) {

		return processMDDRequest("getLevelMbrList", request, ohRequestContext, false);
	}	

	/*
	 * Get a non-split-unique-name list of measures
	 * for specified MDD dataset
	 *
	 * @param	request	
	 */
	public Result getMeasureList(MDDRequest request, UlongObject ohRequestContext) { 

		return processMDDRequest("getMeasureList", request, ohRequestContext, false);
	}	

	public Result getMeasureUniqueList(MDDRequest request, UlongObject ohRequestContext) {

		return processMDDRequest("getMeasureUniqueList", request, ohRequestContext, false);
	}	

	/*
	 * Get a list of member information for
	 * selected dimension
	 *
	 * @param	ohRequestContext	
	 */
	public Result getMemberList(MDDRequest request, UlongObject ohRequestContext) {

		return processMDDRequest("getMemberList", request, ohRequestContext, true);
	}

	/*
	 * Get MessageResult from MDD query service
	 *
	 * @param	ohRequestContext	ID of message result object
	 */
	public Result getResult(UlongObject ohRequestContext, UlongObject result) {

		return super.getMessageResult(ohRequestContext.getValue());
	}	

	/*
	 * Get Show Value List
	 *
	 * @param	request	
	 */ 
	public Result getShowValueList(MDDRequest request, UlongObject ohRequestContext) {

		return processMDDRequest("getShowValueList", request, ohRequestContext, false);
	}
	
	/*
	 * Get MDD substitution variable list
	 *
	 * @param	ohRequestContext	
	 */
	public Result getSubstitutionVarList(MDDRequest request, UlongObject ohRequestContext) {

		// Set local variables
		Result result			= null;
		String username 		= null;
		String password		= null;
		int requestContext 	= 0;
	
		try {

			username = request.getUsername();
			password = request.getPassword();	
			request.setAuthenticationStatus(false);
 	
                        // Authenticate user
                        if(m_userAuthentication != null) {

                                if((result = authenticateUser(username, 
					BrioStringEncryption.decrypt(BrioStringEncryption
					.URLDecode(password)))) == null) {

					request.setAuthenticationStatus(true);
				}
				else {
					return result;
				}
 			}

			 requestContext = ohRequestContext.getValue();		 
			return processRequest("getSubstitutionVarList", request, 
				null, null, null, requestContext, username, false);
		}
		catch(Exception exc) {

			// Any failure yields an error result with the exception's message
			result = exceptionResult(exc);
		}

		return result;
	}	

	/*
	 * Get a UDA list
	 *
	 * @param	request	
	 */
	public Result getUDAList(MDDRequest request, UlongObject ohRequestContext) {
	
		return processMDDRequest("getUDAList", request, ohRequestContext, false);
	}


	/*
	 * Get Variable Filter Parameters
	 *
	 * @param	request	
	 */
	public Result getVariableFilterParams(MDDRequest request, UlongObject ohRequestContext) {

		return processMDDRequest("getVariableFilterParams", request, 
						ohRequestContext, true);
	}

	/*
	 * Process MDD request
	 *
	 * @param	methodName		Name of method to invoke	
	 * @param	request			The request object
	 * @param	ohRequestContext	
	 */
	private Result processMDDRequest(String methodName, MDDRequest request, 
		UlongObject ohRequestContext, boolean bInFile) {

		// Set local variables
		Result result 		= null;
		String username 	= null;
		String password		= null;
		int requestContext 	= 0;

		try {


			username = request.getUsername();
			password = request.getPassword();	
			request.setAuthenticationStatus(false);

 			// Create a unique name for the output stream
			if(bInFile) {

				request.setOutputFileName(ODSFile.uniqueFileName());	
			}	
			
			// Authenticate user
			if(m_userAuthentication != null) {

				if((result = authenticateUser(username, BrioStringEncryption.decrypt( 
						BrioStringEncryption.URLDecode(password)))) == null) {
 					request.setAuthenticationStatus(true);
				}
				else {
					return result;
				}
			}

			requestContext = ohRequestContext.getValue();		
			
			result = processRequest(methodName, request, null, null, null, requestContext, username, false);		

			if(bInFile && result.getErrorCode() == 0) {
			
                                BQFile inFile = new BQFile();

                                inFile.newInputFile(request.getOutputFileName());
                                result.setByteBlob(inFile);
                        }
			
			return result;
		}
		catch(Exception exc) {

			// Any failure yields an error result with the exception's message
			result = exceptionResult(exc);
		}

		return result;
	}
}
