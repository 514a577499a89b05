package mellevex.dicom;

/** An encapsulated document, or a scan of this product's document scanner. */
public class DocumentDicomFile extends DicomFile
{
  protected DocumentDicomFile(DicomParser parser)
  {
    // Protected, so only this package and subclasses create it.
    super(parser);
  }
}
