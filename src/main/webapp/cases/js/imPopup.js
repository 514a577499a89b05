// The popup windows of the pages (SchedulerInterface.createCorrection, DcFaxRep): the page at url in a window of
// that name and size.
function IMpopup(url, name, width, height) {
  var popup = window.open(url, name, 'width=' + width + ',height=' + height + ',resizable=yes,scrollbars=yes');
  if (popup) popup.focus();
}
