package mellevex.dicom;

/** A PbM (PbM.&lt;uid&gt;), which updates the study like a PbR. */
public class PbMDicomFile extends DicomFile
{
  protected PbMDicomFile(DicomParser parser)
  {
    // Protected, so only this package and subclasses create it.
    super(parser);
  }
}
