package app.consent

// Parts of the portal's configuration that CoreConfig carries but nothing reads yet.
class Features

class GbcConfig

class ConsentOrPay

class TranslationUrls
