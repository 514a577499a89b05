package mellevex.dicom;

/** A dictation (SOP class PBDICTATION_SOPCLASS). */
public class PbDDicomFile extends DicomFile
{
  protected PbDDicomFile(DicomParser parser)
  {
    // Protected, so only this package and subclasses create it.
    super(parser);
  }
}
