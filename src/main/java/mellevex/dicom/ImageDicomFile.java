package mellevex.dicom;

/** An image, or any object that is no other kind of DicomFile. */
public class ImageDicomFile extends DicomFile
{
  protected ImageDicomFile(DicomParser parser)
  {
    // Protected, so only this package and subclasses create it.
    super(parser);
  }
}
