/*
 * Per-device run task for change requests other than configuration changes. processRequest passes
 * itself to DlinkConfigurationServiceImpl.updateDevice. getWrappedException turns failures into a
 * ChangeManagementServiceException through ServiceExceptionHandler, with RUN_ERROR as the error.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.pulsenet.service.dlink.service.ServiceExceptionHandler;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;
import com.e2e.stingray.core.data.model.changemanagement.ChangeResultDetail;
import com.e2e.stingray.core.data.model.changemanagement.RunChangeRequest;

import javax.inject.Inject;

public class RunDlinkChangeRequest extends RunChangeRequest {

    @Inject
    private DlinkConfigurationServiceImpl dlinkConfigurationServiceImpl;

    @Override
    public void processRequest() {
        dlinkConfigurationServiceImpl.updateDevice(this);
        // Reached only when updateDevice returns normally, so a throw leaves the status unset.
        // Request types that updateDevice ignores are still marked UPDATED.
        changeResult.setStatus(ChangeResultDetail.Status.UPDATED);
    }

    @Override
    protected ChangeManagementServiceException getWrappedException(Exception e) {
        return ServiceExceptionHandler.getWrappedException(e, ChangeManagementError.RUN_ERROR);
    }

}
