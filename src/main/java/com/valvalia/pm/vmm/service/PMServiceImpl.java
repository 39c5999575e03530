package com.valvalia.pm.vmm.service;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.service.spi.pm.PMService;
import com.valvalia.pm.vmm.service.spi.pm.exception.AddReportFolderException;
import com.valvalia.pm.vmm.service.spi.pm.exception.AddReportTemplateException;
import com.valvalia.pm.vmm.service.spi.pm.exception.AddReportTemplateFieldException;
import com.valvalia.pm.vmm.service.spi.pm.model.ReportFolderData;
import com.valvalia.pm.vmm.service.spi.pm.model.ReportTemplateData;
import com.valvalia.pm.vmm.service.spi.pm.model.ReportTemplateFieldData;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * Default implementation for interface PMService. 
 */
public class PMServiceImpl extends ServiceImpl implements PMService {
  private static final String ADD_REP_TEMPLATE_FIELD = "begin pkg_tpdeploy.insert_report_template_field(?, ?, ?, ?, ?, ?, ?, ?, ?); end;";
  private static final String ADD_REP_TEMPLATE = "begin pkg_tpdeploy.insert_report_template(?, ?, ?, ?, ?, ?, ?, ?); end;";
  private static final CTLogger logger = LoggingManager.getLogger(PMServiceImpl.class);
  /**
     * Adds one or more the Report Templates to the DB.
     *
     * @param data The info for the Report Template that you wish to add.
     * @throws AddReportTemplateException If data cannot be saved.
     */
  @Override
  public void addReportTemplate(ReportTemplateData[] data) throws AddReportTemplateException {
	     CallableStatement stmt = null;
		 int i=0;
		 try {
			stmt = conn.prepareCall(ADD_REP_TEMPLATE);
			logger.debug1("Adding Template");
			for ( i = 0; i < data.length; i++) {
				setParameter(stmt, 1, "entity_name", data[i].getEntity());
				setParameter(stmt, 2, "template_name", data[i].getName());
				setParameter(stmt, 3, "folder", data[i].getParentFolder());
				setParameter(stmt, 4, "description", data[i].getDescription());
				setParameter(stmt, 5, "category", data[i].getCategory());
				setParameter(stmt, 6, "type", data[i].getType());
				// -1 means no criteria field
				if(data[i].getCriteriaField()==-1){
					setParameter(stmt, 7, "criteriaField", null);
				}else{
					setParameter(stmt, 7, "criteriaField",""+ data[i].getCriteriaField());
				}
				setParameter(stmt, 8, "user", data[i].getUser());

				executeStatement(stmt);
			}
			// Closing here and again in finally is harmless, because closing an already closed
			// JDBC statement has no effect.
			stmt.close();
		}
		catch(SQLException ex) {
			// i still holds the index of the element that failed, so the exception carries that
			// element; past the last one (the close failed, or the array is empty) it carries none.
			// Rows inserted before it are not undone here.
			throw new AddReportTemplateException(ex, i < data.length ? data[i] : null);
		}
		finally {
			if(stmt != null) {
				try { stmt.close(); } catch(SQLException e) { }
			}
		}
	}

   /**
     * Not supported.
     *
     * @param data The info for the Report Folder.
     * @throws UnsupportedOperationException Always.
     */
	@Override
    public void addReportFolder(ReportFolderData[] data) throws AddReportFolderException {
    	throw new UnsupportedOperationException("addReportFolder not implemented yet");
    }  

    /**
     * Adds one or more of the Report Template Fields to the DB.
     *
     * @param data The info for the Report Field that you wish to add.
     * @throws AddReportTemplateFieldException If data cannot be saved.
     */
	@Override
    public void addReportTemplateField(ReportTemplateFieldData[] data) throws AddReportTemplateFieldException {
        CallableStatement stmt = null;
        int i=0;
		try {				
			stmt = conn.prepareCall(ADD_REP_TEMPLATE_FIELD);
			for (i=0; i < data.length; i++) {
				setParameter(stmt, 1, "template_name", data[i].getParentTemplate());
				setParameter(stmt, 2, "focal_entity", data[i].getFocalEntity());
				setParameter(stmt, 3, "vendor_name", data[i].getVendor());
				setParameter(stmt, 4, "field_name", data[i].getField());
				setParameter(stmt, 5, "entity_name", data[i].getEntity());
				// The ordinal is bound directly with setInt, while every other parameter goes
				// through setParameter.
				stmt.setInt(6, data[i].getOrdinal());
				setParameter(stmt, 7, "pSortOrder", data[i].getSortOrder());
				// The boolean shown flag is stored as "Y" or "N".
				if(data[i].isShown()){
					setParameter(stmt, 8, "pIsshown", "Y");
				}else{
					setParameter(stmt, 8, "pIsshown", "N");
				}
				setParameter(stmt, 9, "comment", data[i].getCommentAttrName());
				executeStatement(stmt);
			}
			stmt.close();
		}
		catch(SQLException ex) {
			throw new AddReportTemplateFieldException(ex, i < data.length ? data[i] : null);
		}
		finally {
			if(stmt != null) {
				try { stmt.close(); } catch(SQLException e) { }
			}
		}
    }
}
