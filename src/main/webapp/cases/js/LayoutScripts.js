// The layout scripts of the pages that include this file (SchedulerInterface.createCorrection, DcFaxRep). Those
// pages call none of them: their popup is in imPopup.js and their applySelectedValue is their own.
