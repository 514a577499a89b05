package mellevex.dicom;

/** The PbR (PbR.&lt;uid&gt;): this product's object of a study's state: main status, fingerprint, hard edits. */
public class PbRDicomFile extends DicomFile
{
  protected PbRDicomFile(DicomParser parser)
  {
    // Protected, so only this package and subclasses create it.
    super(parser);
  }
}
